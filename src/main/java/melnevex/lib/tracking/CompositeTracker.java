/*
 * Forwards every tracking call to each tracker in a fixed list, which holds a single EventTracker.
 * After a content or sign-in event has been forwarded, its name is written to Tracker's static
 * last-event field. So each forwarded event reports the event before it as "Last event". For
 * example, opening a magazine right after viewing issue details sends "Issue Detail Viewed" with
 * the open event and then records "Magazine Opened". Screen and lifecycle calls are forwarded
 * without changing the last event.
 */
package melnevex.lib.tracking;

import android.content.Context;

import melnevex.lib.config.LoginProvider;
import melnevex.lib.ui.callback.issue.IssueItem;

public class CompositeTracker extends Tracker {

  private Context context;
  /**
   * Mirrors the value most recently written to Tracker's shared last event.
   */
  private String lastEvent = "Empty";
  private Tracker[] trackers = new Tracker[]{};

  public CompositeTracker(Context context) {
    super(context);
    this.context = context;
    // Replaces the empty array the field starts with.
    this.trackers = new Tracker[] { new EventTracker(context) };
  }

  @Override
  public void setTrackingIds(String appId, String profileId) {
    // Stores the ids in Tracker's static fields, so EventTracker.startSession sees them even
    // though they are set on the composite.
    super.setTrackingIds(appId, profileId);
  }

  @Override
  public void startSession() {
    for (Tracker tracker : trackers) {
      tracker.startSession();
    }
  }

  @Override
  public void endSession() {
    for (Tracker tracker : trackers) {
      tracker.endSession();
    }
  }

  @Override
  public void resume() {
    for (Tracker tracker : trackers) {
      tracker.resume();
    }
  }

  @Override
  public void trackScreen(String screenName) {
    for (Tracker tracker : trackers) {
      tracker.trackScreen(screenName);
    }
  }

  @Override
  public void pause() {
    for (Tracker tracker : trackers) {
      tracker.pause();
    }
  }

  @Override
  public void trackIssueViewed(IssueItem issueItem) {

    for (Tracker tracker : trackers) {
      tracker.trackIssueViewed(issueItem);
    }

    // Set after forwarding, so the trackers above still read the previous event's name.
    lastEvent = "Issue Detail Viewed";
    Tracker.setLastEvent(lastEvent);
  }



  @Override
  public void trackSignedIn(LoginProvider provider) {

    for (Tracker tracker : trackers) {
      tracker.trackSignedIn(provider);
    }

    lastEvent = "Signed in";
    Tracker.setLastEvent(lastEvent);
  }

  @Override
  public void signOut() {

    for (Tracker tracker : trackers) {
      tracker.signOut();
    }

    lastEvent = "Signed out";
    Tracker.setLastEvent(lastEvent);

    // Re-initializes each tracker after sign-out; EventTracker restarts its session under a
    // device-based user id.
    this.initialize();
  }

  @Override
  public void trackMagazineOpened(String issue_code, String mag_name, String headcode, String issue_name, String orientation, String customerId) {

    for (Tracker tracker : trackers) {
      tracker.trackMagazineOpened(issue_code, mag_name, headcode, issue_name, orientation, customerId);
    }

    lastEvent = "Magazine Opened";
    Tracker.setLastEvent(lastEvent);
  }

  @Override
  public void trackMagazineViewed(String id, String name, String headcode, String issue, int totalPages, String orientation, int duration, int elapsed) {

    for (Tracker tracker : trackers) {
      tracker.trackMagazineViewed(id, name, headcode, issue, totalPages, orientation, duration, elapsed);
    }

    lastEvent = "Magazine Viewed";
    Tracker.setLastEvent(lastEvent);
  }

    @Override
    public void trackMagazineViewedBySubscription(String id, String name, String headcode, String issue, int totalPages, String orientation, SubscriptionType subscriptionType, int duration, int elapsed, String source) {
        for (Tracker tracker : trackers) {
            tracker.trackMagazineViewedBySubscription(id, name, headcode, issue, totalPages, orientation, subscriptionType, duration, elapsed, source);
        }

        lastEvent = "Magazine Viewed";
        Tracker.setLastEvent(lastEvent);
    }

    @Override
  public void initialize() {

    for (Tracker tracker : trackers) {
      tracker.initialize();
    }
  }

  @Override
  public void trackPageEntered(String id, String magName, String issueCode, String orientation, String headcode, String pageNumber)
  {
    for (Tracker tracker : trackers) {
        tracker.trackPageEntered(id, magName, issueCode, orientation, headcode, pageNumber);
      }

      lastEvent = "Page Entered";
      Tracker.setLastEvent(lastEvent);
  }

  @Override
  public void trackPageExit(String id, String magName, int durationSec, String issueCode, String orientation, String headcode, String pageNumber)
  {
    for (Tracker tracker : trackers) {
        tracker.trackPageExit(id, magName, durationSec, issueCode, orientation, headcode, pageNumber);
    }

    lastEvent = "Page Exit";
    Tracker.setLastEvent(lastEvent);
  }

  public void flush() {

  }
}
