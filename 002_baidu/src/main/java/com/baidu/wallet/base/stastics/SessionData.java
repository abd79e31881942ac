/*
 * Holds the pages visited in one session and turns them into JSON. addPage appends each page as a
 * PageRecord, and toJson writes the session fields plus one object per page under dim_sess_pv.
 * startTime doubles as the session id. The constructor and reset stamp it, while clear drops the
 * pages but keeps the id.
 */
package com.baidu.wallet.base.stastics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代表一次session的统计数据，包括页面信息与页面访问时间
 */
class SessionData {
    /**
     * Set to System.currentTimeMillis by the constructor and reset; written as both dim_sess_id
     * and dim_sess_st_time.
     */
    private long startTime = 0;

    /**
     * Value holder for one page view; its fields are set only in the constructor.
     */
    class PageRecord {
        private long prePageId = 0;
        private long pageId = 0;
        private String pageName = "";
        private long duration = 0;
        private long startTime = 0;
        private long endTime = 0;
        private String expNo = null;
        private String orderNo = null;
        private String internalNo = null;

        public PageRecord(long prePageId, long pageId, String pageName,
                          long duration, long startTime, long endTime,
                          String expNo, String orderNo, String internalNo) {
            this.prePageId = prePageId;
            this.pageId = pageId;
            this.pageName = pageName;
            this.duration = duration;
            this.startTime = startTime;
            this.endTime = endTime;
            this.expNo = expNo;
            this.orderNo = orderNo;
            this.internalNo = internalNo;
        }

        public long getPrePageId() {
            return prePageId;
        }

        public long getPageId() {
            return pageId;
        }

        public String getPageName() {
            return pageName;
        }

        public long getDuration() {
            return duration;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public String getExpNo() {
            return expNo;
        }

        public String getOrderNo() {
            return orderNo;
        }

        public String getInternalNo() {
            return internalNo;
        }
    }

    /**
     * Raw list holding only PageRecord objects, in the order addPage was called; toJson casts each
     * element back.
     */
    List pages = new ArrayList();

    public void addPage(long prePageId, long pageId, String pageName,
                        long duration, long startTime, long endTime,
                        String expNo, String orderNo, String internalNo) {

        PageRecord page = new PageRecord(prePageId, pageId, pageName, duration,
                startTime, endTime, expNo, orderNo, internalNo);
        pages.add(page);
    }

    public void setStartTime(long s) {
        startTime = s;
    }

    /**
     * Starts a new session: empties the pages and restamps startTime, so the next toJson carries a
     * new dim_sess_id.
     */
    public void reset() {
        pages.clear();
        setStartTime(System.currentTimeMillis());
    }

    /**
     * Unlike reset, keeps startTime, so pages added afterwards still belong to the same session
     * id.
     */
    public void clear() {
        pages.clear();
    }

    public JSONObject toJson() {
        JSONObject s = new JSONObject();
        JSONArray array = new JSONArray();
        // A JSONException ends the loop and the object built so far is returned, possibly without
        // dim_sess_pv.
        try {
            s.put("dim_sess_id", startTime);
            s.put("dim_sess_st_time", startTime);
            for (int i = 0; i < pages.size(); i++) {
                JSONObject o = new JSONObject();
                o.put("dim_prepage_id", ((PageRecord) pages.get(i)).getPrePageId());
                o.put("dim_page_id", ((PageRecord) pages.get(i)).getPageId());
                o.put("dim_page_name", ((PageRecord) pages.get(i)).getPageName());
                o.put("dim_page_dur", ((PageRecord) pages.get(i)).getDuration());
                o.put("dim_page_st_time", ((PageRecord) pages.get(i)).getStartTime());
                o.put("dim_page_end_time", ((PageRecord) pages.get(i)).getEndTime());
                // A null expNo, orderNo or internalNo leaves its key out, since JSONObject.put
                // removes the key when given null.
                o.put("dim_page_exp_no", ((PageRecord) pages.get(i)).getExpNo());
                o.put("dim_page_order_no", ((PageRecord) pages.get(i)).getOrderNo());
                o.put("dim_page_internal_no", ((PageRecord) pages.get(i)).getInternalNo());
                array.put(o);
            }
            s.put("dim_sess_pv", array);
        } catch (JSONException e) {

        }
        return s;
    }

    public SessionData() {
        super();
        setStartTime(System.currentTimeMillis());
    }
}
