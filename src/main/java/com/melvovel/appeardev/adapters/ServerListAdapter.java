/*
 * Supplies six fixed login servers to an adapter view, built once in the constructor from
 * localized names and host settings. ArrayAdapter shows each entry's toString, which is its name,
 * while getUrl turns host, port and SSL flag into an API base URL. getDefaultServer picks the
 * entry by host, falling back to the first.
 */
package com.melvovel.appeardev.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.melvovel.sitemanager.R;

public class ServerListAdapter extends ArrayAdapter<ServerListAdapter.Server> {
    private Context context;

    public ServerListAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;

        loadEntries();
    }

    public Server getDefaultServer() {
        for (int i = 0; i < getCount(); i++) {
            // Substring match on the stored host; the first entry containing it wins, which with
            // the entries below is the last one.
            if (getItem(i).url.contains("main.site-two.example")) {
                return getItem(i);
            }
        }

        return getItem(0);
    }

    private void loadEntries() {
        // Add order is display order and item index; the first entry is the default's fallback.
        add(new Server(context.getResources().getString(R.string.login_servers_dev), "alpha.service-one.example", 443, true));

        add(new Server(context.getResources().getString(R.string.login_servers_ci), "build.service-one.example", 8080, false));
        add(new Server(context.getResources().getString(R.string.login_servers_stage), "check.service-one.example", 443, true));
        add(new Server(context.getResources().getString(R.string.login_servers_prod), "main.service-one.example", 443, true));

        add(new Server(context.getResources().getString(R.string.login_servers_sd_dev), "beta.site-two.example", 443, true));
        add(new Server(context.getResources().getString(R.string.login_servers_sd_prod), "main.site-two.example", 443, true));
    }

    public static class Server {
        private String name;
        /**
         * Host only; scheme, port and path are added by getUrl.
         */
        private String url;
        private int port;
        private boolean useSSL;
        private boolean isCustom;

        public Server(String name, String url, int port, boolean useSSL) {
            this.name = name;
            this.url = url;
            this.port = port;
            this.useSSL = useSSL;
            this.isCustom = false;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            String url = useSSL ? "https://" + this.url : "http://" + this.url;

            if (port != 80 && port != 443) {
                url += ":" + port;
            }

            url += "/api";

            return url;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
