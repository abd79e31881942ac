/*
 * Hosts a SAPI web view login page and reports its outcome to the static listener read from this
 * class. onCreate inflates the layout and calls setupViews, which configures the web view,
 * attaches the authorization and finish callbacks, and then loads the login page. Results from
 * activities the web view starts are passed back to it through onActivityResult. Each callback
 * reports at most once, clears the listener, and finishes the activity.
 */
package com.baidu.wallet.passport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiWebView;
import com.baidu.sapi2.shell.listener.AuthorizationListener;
import com.baidu.wallet.api.ILoginBackListener;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.core.utils.ResUtils;

public class PassLoginActivity extends Activity
{
  /**
   * Shared by all instances. Each callback sets it to null after reporting, so a second callback
   * on the same login cannot report again.
   */
  public static ILoginBackListener listner;
  private SapiWebView sapiWebView;
  
  public AuthorizationListener authorizationListener = new AuthorizationListener()
  {
    public void onFailed(int errorCode, String errorMsg)
    {
      if (null != PassLoginActivity.listner)
      {
        PassLoginActivity.listner.onFail(errorCode, errorMsg);
        PassLoginActivity.listner = null;
      }
      PassLoginActivity.this.finish();
    }
    
    public boolean onForgetPwd()
    {
      return false;
    }
    
    public void onSuccess()
    {
      String session = SapiAccountManager.getInstance().getSession("bduss");
      if (PassLoginActivity.listner != null)
      {
        // With an empty "bduss" session the listener is cleared without being called, so the
        // caller gets neither success nor failure.
        if (!TextUtils.isEmpty(session)) {
          PassLoginActivity.listner.onSuccess(AccountManager.LOGIN_TYPE_BDUSS, session);
        }
        PassLoginActivity.listner = null;
      }
      PassLoginActivity.this.finish();
    }
  };
  
  public PassLoginActivity() {}
  
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Lets the web view finish an authorization that it started in another activity.
    this.sapiWebView.onAuthorizedResult(requestCode, resultCode, data);
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(ResUtils.layout(this, "wallet_login_sapi_webview"));
    setupViews();
  }
  
  protected void setupViews()
  {
    this.sapiWebView = ((SapiWebView)findViewById(ResUtils.id(this, "sapi_webview")));
    LoginWebViewSetup.setUp(this, this.sapiWebView);
    this.sapiWebView.setAuthorizationListener(this.authorizationListener);
    // Closing the login page without logging in reports a failure
    this.sapiWebView.setOnFinishCallback(new SapiWebView.OnFinishCallback()
    {
      public void onFinish()
      {
        if (null != PassLoginActivity.listner)
        {
          // Code -1 with an empty message is what the caller receives when the page is closed.
          PassLoginActivity.listner.onFail(-1, "");
          PassLoginActivity.listner = null;
        }
        PassLoginActivity.this.finish();
      }
    });
    // Both callbacks are attached before the page loads, so any result from the page reaches this
    // activity.
    this.sapiWebView.loadLogin();
  }
}
