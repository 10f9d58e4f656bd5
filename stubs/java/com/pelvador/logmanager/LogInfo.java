/*
 * Stand-in for the unavailable SDK log module (com.pelvador.logmanager): only the members this app
 * calls. Keeps the data that LogReporter sends with each report.
 */
package com.pelvador.logmanager;

import org.json.JSONObject;

public class LogInfo {

    private static volatile LogInfo instance;

    private String appId = "";
    private String imei = "";
    private String logHost = "";
    // The two numbers passed with the static data; sent unchanged as static_a and static_b.
    private int staticA;
    private int staticB;
    private JSONObject baseData;
    private Object extraData;

    private LogInfo() {
    }

    public static LogInfo getInstance() {
        if (instance == null) {
            synchronized (LogInfo.class) {
                if (instance == null) {
                    instance = new LogInfo();
                }
            }
        }
        return instance;
    }

    public synchronized void initStaticData(String appId, String imei, String logHost, int staticA, int staticB) {
        this.appId = appId == null ? "" : appId;
        this.imei = imei == null ? "" : imei;
        this.logHost = logHost == null ? "" : logHost;
        this.staticA = staticA;
        this.staticB = staticB;
    }

    public synchronized void initBaseData(JSONObject baseData) {
        this.baseData = baseData;
    }

    /**
     * Room data that goes with every report, whatever type the room hands over.
     */
    public synchronized void setExtraData(Object extra) {
        this.extraData = extra;
    }

    synchronized String getAppId() {
        return appId;
    }

    synchronized String getImei() {
        return imei;
    }

    synchronized String getLogHost() {
        return logHost;
    }

    synchronized int getStaticA() {
        return staticA;
    }

    synchronized int getStaticB() {
        return staticB;
    }

    synchronized JSONObject getBaseData() {
        return baseData;
    }

    synchronized Object getExtraData() {
        return extraData;
    }
}
