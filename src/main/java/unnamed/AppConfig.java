/*
 * Lazily created single instance holding a fixed cloud server URL, a custom code URL and JSON
 * content and accept types. getInstance builds it on the first call and returns that same object
 * after; the constructor logs the server URL.
 */
package unnamed;

/**
* Holds the service URLs and content types used by the SDK.
*/
public final class AppConfig {
    private static AppConfig instance = null;

    private String serverUrl;
    private String contentType = "application/json";
    private String acceptType = "application/json";
    private String customCodeUrl = null;

    private AppConfig() {
        serverUrl = "https://api.shephertz.com/cloud/";
        customCodeUrl = "https://customcode.shephertz.com/" ;
        Log.debug("Configuration Properties " + serverUrl);
    }

    public static AppConfig getInstance() {
        if (instance == null) {
            try {
                instance = new AppConfig();
            } catch (ConfigException e) {
                throw new RuntimeException(" Instance Cannot be created due to wrong config.");
            }
        }
        return instance;
    }
    
    public final String getServerUrl() {
      return serverUrl;
  }
    
    public final String getContentType() {
        return contentType;
    }

    public final String getAcceptType() {
        return acceptType;
    }
}
