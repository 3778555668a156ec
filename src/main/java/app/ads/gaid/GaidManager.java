package app.ads.gaid;

import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.core.c_2;
import com.bytedance.sdk.openadsdk.core.m_2;

/**
 * Holds one GAID cached in memory per process and persists it through the store reached via c_2.
 */
public class GaidManager {

    private static volatile GaidManager instance = null;
    private String gaid = "";

    private GaidManager() {
    }

    /**
     * Double-checked locking; the volatile field keeps other threads from seeing a partly built
     * instance.
     */
    public static GaidManager getInstance() {
        if (instance == null) {
            synchronized (GaidManager.class) {
                if (instance == null) {
                    instance = new GaidManager();
                }
            }
        }
        return instance;
    }



    /**
     * Empty or null values are never written, so a stored GAID is never cleared here.
     */
    public static void saveGaid(String gaid) {
        if(!TextUtils.isEmpty(gaid)) {
            c_2.a(m_2.a()).a("gaid",gaid);
        }
    }

    public String getGaid() {

        // When this check fails the result is always "", even if a GAID is cached or stored.
        if(m_2.d().x("gaid")) {
            if(!TextUtils.isEmpty(gaid)) {
                return gaid;
            } else {
                // An empty cache triggers a store read on every call until a non-empty value is
                // found.
                String gaidString = c_2.a(m_2.a()).b("gaid", "");
                gaid = gaidString;
                return gaid;
            }
        }


        return "";
    }

    public void setGaid(String gaid) {
        this.gaid = gaid;
    }

}
