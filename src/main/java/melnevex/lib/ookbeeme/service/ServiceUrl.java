package melnevex.lib.ookbeeme.service;

public abstract class ServiceUrl {

    private String url;

    public ServiceUrl(String hostUrl, String groupUrl) {
        // The two parts are joined with no separator, so any slash must already be in one of them.
        this.url = hostUrl + groupUrl;
    }

    protected String getUrl() {
        return url;
    }


}
