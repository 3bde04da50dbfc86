/*
 * Turns tracking calls into named events with string parameter maps and sends them through
 * EventAgent. Each event carries the customer id taken from SessionManager. Durations are sorted
 * into labelled buckets, and magazine events add the last event name shared through Tracker.
 * startSession only opens a session once tracking ids have been set through
 * Tracker.setTrackingIds. initialize restarts the session under a device-based user id with the
 * resource tracking key. Pause and resume do nothing.
 */
package melnevex.lib.tracking;

import android.content.Context;

import melnevex.lib.tracking.EventAgent;
import melnevex.lib.tracking.Analytics;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.FileUtils;
import melnevex.lib.R;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.config.LoginProvider;
import melnevex.lib.ui.callback.issue.IssueItem;

public class EventTracker extends Tracker
{

   public EventTracker(Context context) {
      super(context);
   }

   @Override
   public void startSession() {

      Context context = getContext();
      // Start tracking session
      if (trackingId != null) {

         // The profile key becomes EventAgent's user id, while Analytics is given the user key.
         String profileId = SessionManager.getInstance().getProfileKey();
         EventAgent.setUserId(profileId);
         EventAgent.onStartSession(context, trackingId);
         Analytics.setUserId(SessionManager.getInstance().getUserKey());
      }
   }

   @Override
   public void endSession() {
      EventAgent.onEndSession(getContext());
   }

   @Override
   public void resume() {

   }

   @Override
   public void pause() {

   }

   public void sendScreenEvent(String screenName) {
      EventAgent.logEvent(screenName);
   }

   private void sendEvent(String event, Map<String, String> params) {

      // More than 10 parameters is not expected; the error is created but not thrown.
      if (params.size() > 10) {
         new IllegalAccessError("have more than 10 parameters");
      }

      EventAgent.logEvent(event, params);
   }

   @Override
   public void trackScreen(String screenName) {
      // Screen events get a "Screen - " prefix, so "Home" is sent as "Screen - Home".
      sendScreenEvent("Screen - " + screenName);
   }

   @Override
   public void trackMagazineViewed(String id,
                                   String name,
                                   String headcode,
                                   String issue,
                                   int totalPages,
                                   String orientation,
                                   int duration, int elapsed)
   {
      // Buckets the duration in seconds: 7 gives "6-10", 59 gives "31-60", and 60 or more gives
      // "60++". Zero and negative values fall into "0-1".
      String notation = duration < 2 ? "0-1" : duration < 6 ? "2-5" : duration < 11 ? "6-10" : duration < 16 ? "11-15" : duration < 31 ? "16-30" : duration < 60 ? "31-60" : "60++";
      Map<String, String> params = new HashMap<String, String>();
      // The raw time comes from elapsed, while the bucket comes from duration, so the two can
      // differ.
      params.put("Time spent (s)", "" + elapsed);
      params.put("Name", name);
      params.put("Issue", issue);
      params.put("HeadCode", headcode);
      params.put("Customer_Id", SessionManager.getInstance().getProfileKey());
      params.put("ID", id);
      params.put("Last event", getLastEvent());
      params.put("Time spent [bucketed]", notation);
      sendEvent("Magazine Viewed", params);
   }

   @Override
   public void trackMagazineViewedBySubscription(String id,
                                                 String name,
                                                 String headcode,
                                                 String issue,
                                                 int totalPages,
                                                 String orientation,
                                                 SubscriptionType subscriptionType,
                                                 int duration, int elapsed,
                                                 String source)
   {
      // Uses the same buckets as trackMagazineViewed.
      String notation = duration < 2 ? "0-1" : duration < 6 ? "2-5" : duration < 11 ? "6-10" : duration < 16 ? "11-15" : duration < 31 ? "16-30" : duration < 60 ? "31-60" : "60++";

      Map<String, String> params = new HashMap<String, String>();
      params.put("Time spent (s)", "" + elapsed);
      params.put("Name", name);
      params.put("Issue", issue);
      params.put("HeadCode", headcode);
      // subscriptionType must not be null; its constant name, such as "Premium", is sent. The map
      // ends with nine entries, below sendEvent's limit of ten.
      params.put("Subscription", subscriptionType.name());
      params.put("Customer_Id", SessionManager.getInstance().getProfileKey());
      params.put("ID", id);
      params.put("Last event", getLastEvent());
      params.put("Time spent [bucketed]", notation);
      sendEvent("Magazine Viewed", params);
   }

   @Override
   public void trackMagazineOpened(String issue_code,
                                   String mag_name,
                                   String headcode,
                                   String issue_name,
                                   String orientation,
                                   String customerId)
   {
      Map<String, String> params = new HashMap<String, String>();
      params.put("Name", mag_name);
      params.put("ID", issue_code);
      params.put("Issue", issue_name);
      params.put("Customer_Id", customerId);
      params.put("Last event", getLastEvent());
      params.put("HeadCode", headcode);
      sendEvent("Magazine Opened", params);
   }

   @Override
   public void trackIssueViewed(IssueItem issueItem) {
      // Unlike the magazine events, this event carries no "Last event" entry.
      Map<String, String> params = new HashMap<String, String>();
      params.put("Name", issueItem.getMagazineName());
      params.put("ID", issueItem.getIssueCode());
      params.put("Issue", issueItem.getName());
      params.put("Customer_Id", SessionManager.getInstance().getProfileKey());
      params.put("HeadCode", issueItem.getMagazineCode());
      sendEvent("Issue Detail Viewed", params);
   }



   @Override
   public void trackSignedIn(LoginProvider provider) {

      Map<String, String> params = new HashMap<String, String>();
      params.put("Customer_Id", SessionManager.getInstance().getProfileKey());
      // provider must not be null; its constant name is sent as "Type".
      params.put("Type", provider.name());
      sendEvent("Signed in", params);
   }



   @Override
   public void signOut() {
      // Sent as a plain event with no parameters and no "Screen - " prefix.
      sendScreenEvent("Signed out");
   }

   @Override
   public void initialize() {

       Context context = getContext();

      // Ends the running session before the user id changes, so the new session starts under the
      // new id.
      EventAgent.onEndSession(getContext());
      EventAgent.setUserId(FileUtils.getDevaFolder());
      // Starts with the key from resources rather than the static trackingId.
      EventAgent.onStartSession(context, context.getString(R.string.tracking_analytics_key));
      Analytics.setUserId( FileUtils.getDevaFolder() );
   }

   @Override
   public void trackPageEntered(String id, String magName, String issueCode, String orientation, String headcode, String pageNumber)
   {

      Map<String, String> params = new HashMap<String, String>();
      params.put("Name", magName);
      // Sends the issue code under "Issue", where the magazine events send the issue name.
      params.put("Issue", issueCode);
      params.put("Orientation", orientation);
      params.put("Customer_Id", SessionManager.getInstance().getProfileKey());
      params.put("HeadCode", headcode);
      params.put("ID", id);
      params.put("Page Index", pageNumber);
      sendEvent("Page Entered", params);
   }

   @Override
   public void trackPageExit(String id, String magName, int durationSec, String issueCode, String orientation, String headcode, String pageNumber)
   {
      // Integer division truncates: 119 s gives 1 minute and "0-1", and 150 s gives 2 minutes and
      // "2-5".
      int durationMin = durationSec / 60;
      // Unlike the magazine events, this bucket counts minutes, so "60++" means an hour or more.
      String notation = durationMin < 2 ? "0-1" : durationMin < 6 ? "2-5" : durationMin < 11 ? "6-10" : durationMin < 16 ? "11-15" : durationMin < 31 ? "16-30" : durationMin < 60 ? "31-60" : "60++";

      Map<String, String> params = new HashMap<String, String>();
      params.put("Name", magName);
      params.put("Time spent (s)", "" + durationSec);
      params.put("Issue", issueCode);
      params.put("Orientation", orientation);
      params.put("HeadCode", headcode);
      params.put("Customer_Id", SessionManager.getInstance().getProfileKey());
      params.put("ID", id);
      params.put("Page Index", pageNumber);
      params.put("Time spent [bucketed]", notation);
      sendEvent("Page Exit", params);
   }
}
