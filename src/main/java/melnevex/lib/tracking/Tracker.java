/*
 * Abstract base that declares the session, lifecycle and content events every tracker must handle.
 * The tracking ids and the last event name are static, so all trackers in the process share them.
 * Values set through one instance, such as CompositeTracker, are therefore seen by EventTracker as
 * well.
 */
package melnevex.lib.tracking;

import android.content.Context;

import melnevex.lib.config.LoginProvider;
import melnevex.lib.ui.callback.issue.IssueItem;

public abstract class Tracker {

  /**
   * The constant names are sent as the "Subscription" parameter.
   */
  public enum SubscriptionType {
    Free,
    Basic,
    Premium,
    Backissue
  }

  private Context context;
  /**
   * Written by CompositeTracker after each content event and read by EventTracker as "Last event";
   * it starts as "Empty".
   */
  private static String lastEvent = "Empty";

  protected static String trackingId;
  protected static String trackingName;

  public Tracker(Context context) {
    this.context = context;
  }

  protected void setTrackingIds(String id, String name) {

    // Writes the static fields, so the ids from the most recent call apply to every tracker.
    this.trackingId = id;
    this.trackingName = name;
  }

  protected Context getContext() {
    return context;
  }

  public static void setLastEvent(String newEvent) {
    lastEvent = newEvent;
  }

  public static String getLastEvent() {
    return lastEvent;
  }

  public abstract void startSession();

  public abstract void endSession();

  public abstract void resume();

  public abstract void pause();

  public abstract void trackScreen(String screenName);

  public abstract void trackMagazineViewed(String id, String name, String headcode,
                                           String issue, int totalPages, String orientation,
                                           int duration, int elapsed);

  public abstract void trackMagazineViewedBySubscription(String id, String name, String headcode,
                                                         String issue, int totalPages, String orientation,
                                                         SubscriptionType subscriptionType,
                                                         int duration, int elapsed, String source);

  public abstract void trackMagazineOpened(String issue_code,
                                           String mag_name,
                                           String headcode,
                                           String issue_name,
                                           String orientation,
                                           String customerId);

  public abstract void trackIssueViewed(IssueItem issueItem);



  public abstract void trackSignedIn(LoginProvider provider);

  public abstract void initialize();

  public abstract void trackPageEntered(String id, String magName, String issueCode, String orientation, String headcode, String pageNumber);

  public abstract void trackPageExit(String id, String magName, int durationSec, String issueCode, String orientation, String headcode, String pageNumber);

  public abstract void signOut();
}
