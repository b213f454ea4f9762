/*
 * Plain holder for one queued app entry: an id, a link, a name and a server-origin flag. Every
 * field starts null and is only set through its setter.
 */
package com.android.touchit.home;

public class QueueData{
    String appId = null;
    String appLink = null;
    String appName = null;
    /**
     * A String rather than a boolean, so callers compare it as text and must handle null.
     */
    String isApkFromServer = null;

    public void setAppId(String app_id){
        this.appId = app_id;
    }

    public String getAppId(){
        return this.appId;
    }

    public void setAppLink(String link){
        this.appLink = link;
    }

    public String getAppLink(){
        return this.appLink;
    }

    public void setAppName(String app_name){
        this.appName = app_name;
    }

    public String getAppName(){
        return this.appName;
    }

    public String getIsApkFromServer() {
        return isApkFromServer;
    }

    public void setIsApkFromServer(String isApkFromServer) {
        this.isApkFromServer = isApkFromServer;
    }
}
