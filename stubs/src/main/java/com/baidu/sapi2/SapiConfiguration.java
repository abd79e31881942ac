/*
 * Stand-in for the account SDK (com.baidu.sapi2, not the real one): the SDK's configuration.
 */
package com.baidu.sapi2;

import android.content.Context;

import com.baidu.sapi2.utils.enums.BindType;
import com.baidu.sapi2.utils.enums.Domain;
import com.baidu.sapi2.utils.enums.LoginShareStrategy;
import com.baidu.sapi2.utils.enums.Switch;

/** What the Builder got: context, product line, environment, switches and debug flag. */
public class SapiConfiguration {
    public final Context context;
    public final String tpl;
    public final String appId;
    public final String appSignKey;
    public final Domain environment;
    public final BindType socialBindType;
    public final LoginShareStrategy loginShareStrategy;
    public final SmsLoginConfig smsLoginConfig;
    public final Switch configurableViewLayout;
    public final boolean debug;

    private SapiConfiguration(Builder b) {
        context = b.context;
        tpl = b.tpl;
        appId = b.appId;
        appSignKey = b.appSignKey;
        environment = b.environment;
        socialBindType = b.socialBindType;
        loginShareStrategy = b.loginShareStrategy;
        smsLoginConfig = b.smsLoginConfig;
        configurableViewLayout = b.configurableViewLayout;
        debug = b.debug;
    }

    /** Three on/off options of the SMS-login part of the login page. */
    public static class SmsLoginConfig {
        public final Switch flagShowLoginLink;
        public final Switch flagShowSmsCodeLink;
        public final Switch flagShowFastRegLink;

        public SmsLoginConfig(Switch showLoginLink, Switch showSmsCodeLink, Switch showFastRegLink) {
            flagShowLoginLink = showLoginLink;
            flagShowSmsCodeLink = showSmsCodeLink;
            flagShowFastRegLink = showFastRegLink;
        }
    }

    /** Builds a configuration. */
    public static class Builder {
        private final Context context;
        private String tpl;
        private String appId;
        private String appSignKey;
        private Domain environment = Domain.DOMAIN_ONLINE;
        private BindType socialBindType = BindType.IMPLICIT;
        private LoginShareStrategy loginShareStrategy = LoginShareStrategy.DISABLED;
        private SmsLoginConfig smsLoginConfig;
        private Switch configurableViewLayout = Switch.OFF;
        private boolean debug;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setProductLineInfo(String tpl, String appId, String appSignKey) {
            this.tpl = tpl;
            this.appId = appId;
            this.appSignKey = appSignKey;
            return this;
        }

        public Builder setRuntimeEnvironment(Domain domain) {
            this.environment = domain;
            return this;
        }

        public Builder setSocialBindType(BindType type) {
            this.socialBindType = type;
            return this;
        }

        public Builder initialShareStrategy(LoginShareStrategy strategy) {
            this.loginShareStrategy = strategy;
            return this;
        }

        public Builder smsLoginConfig(SmsLoginConfig config) {
            this.smsLoginConfig = config;
            return this;
        }

        public Builder configurableViewLayout(Switch on) {
            this.configurableViewLayout = on;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public SapiConfiguration build() {
            return new SapiConfiguration(this);
        }
    }
}
