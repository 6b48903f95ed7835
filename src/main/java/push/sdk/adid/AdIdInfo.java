/*
 * An immutable pair of the advertising id and the user's limit-ad-tracking choice, set once in the
 * constructor.
 */
package push.sdk.adid;

/**
 * The advertising id and whether the user limits ad tracking.
 */
public class AdIdInfo {
    private final String id;
    private final boolean limitAdTracking;

    public AdIdInfo(String id, boolean limitAdTracking) {
        this.id = id;
        this.limitAdTracking = limitAdTracking;
    }

    public String getId() {
        return id;
    }

    public boolean isLimitAdTracking() {
        return limitAdTracking;
    }
}
