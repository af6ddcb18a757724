/*
 * Holds a license server address and port and builds a URL from them; @JsonIgnore keeps getURL out
 * of JSON.
 */
package jp.co.seltavik.plans.launcher;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class LicenseServer{
    public String address;
    public int port = 80; // default

    @JsonIgnore
    public String getURL(){
        String url = address;
        if(!url.contains("://")){
            url = "http://" + url;
        }
        if(port != 80){
            url += ":" + port;
        }

        return url;
    }
}
