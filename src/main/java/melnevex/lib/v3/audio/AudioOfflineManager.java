/*
 * Decides how an audio book series is opened for the logged-in user: either from chapters already
 * stored on the device, or by first fetching download links and chapter details from the library
 * service. Each path reads the user's stored record for the series and checks whether any chapter
 * is downloaded. It then builds an AudioBook from stored or fetched chapters and calls activate()
 * on it before starting PlaybackActivity. The service path chains two cached requests and
 * re-checks after each reply that the same user is still logged in. It writes the merged chapter
 * rows back to storage and falls back to openBook on an error. Helpers also empty a directory of
 * its plain files and sort chapter rows by chapter number.
 */
package melnevex.lib.v3.audio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.RequestListener;
import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.lib.ookbeeme.service.audio.AudioChapterInfo;
import melnevex.lib.ookbeeme.service.audio.AudioFileInfo;
import melnevex.lib.ookbeeme.service.audio.AudioLibraryInfo;
import melnevex.lib.ookbeeme.service.audio.ChapterList;
import melnevex.lib.ookbeeme.service.audio.ChapterListResponse;
import melnevex.lib.ookbeeme.service.audio.LibraryItemList;
import melnevex.lib.ookbeeme.service.audio.LibraryItemListResponse;
import melnevex.lib.ookbeeme.service.audio.LibraryService;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioLastseen;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.audio.player.PlaybackActivity;

public class AudioOfflineManager {

    /**
     * Shared client for every service request in this class, created once when the class loads.
     */
    private static LibraryService userApi = new LibraryService("http://audio-user.example/", "");

    /**
     * Same as openBookWithOfflinePrompt with the prompt on, so a book with a downloaded chapter
     * asks before opening offline.
     */
    public static void openBook(int series, Context context) {
        openBookWithOfflinePrompt(series, context, true);
    }

    /**
     * Passes a runnable that does nothing, so when no chapter is downloaded the call returns
     * without opening anything.
     */
    public static void openBookWithOfflinePrompt(int series, Context context, boolean prompt) {
        openBookOrRun(series, context, prompt, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Looks up the stored series record for the current user and opens it offline if at least one
     * chapter row reports isDownloaded. With no downloaded chapter only runnable runs. With prompt
     * set, a Yes/No dialog decides; without it, playback opens at once. Every chapter row of the
     * record is passed to the book, not only the downloaded ones.
     */
    public static void openBookOrRun(int series, final Context context, boolean prompt, final Runnable runnable) {
        ObAudioUserData data = ObAudioUserData.find(SessionManager.getInstance().getSession().getAccount().getUser().getId(), series, context);
        final AudioLibraryInfo audioLibraryInfo = data.getAudioRetrieveLibraryInfo();
        final List<ObAudioChapterData> chapters = data.getChapters(context);

        boolean isDownloaded = false;
        // Stops at the first downloaded chapter, since one is enough to allow offline opening.
        Iterator obAudioChapterData = chapters.iterator();
        while (obAudioChapterData.hasNext()) {
            ObAudioChapterData audioChapter = (ObAudioChapterData) obAudioChapterData.next();
            if (audioChapter.isDownloaded()) {
                isDownloaded = true;
                break;
            }
        }

        if (!isDownloaded) {
            runnable.run();
        } else if (prompt) {
            Log.d("Audio.Offline", "DIALOG OFFLINE");
            new AlertDialog.Builder(context)
                    .setMessage("Have a problem with internet accessibility, do you want to open in offline mode?")
                    .setTitle("Attention")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            // Chapter rows captured above are converted only when Yes is pressed;
                            // pressing No leaves nothing activated or opened.
                            final List<AudioChapter> audioChapters = new ArrayList();
                            for (ObAudioChapterData chapter : chapters) {
                                audioChapters.add(chapter.toObAudioChapter());
                            }

                            final AudioBook audioBook = new AudioBook(audioLibraryInfo);
                            audioBook.setChapters(audioChapters);
                            // The book is activated before PlaybackActivity is started, and the
                            // dialog is dismissed before the activity starts.
                            audioBook.activate();
                            dialog.dismiss();

                            Intent intent = new Intent(context, PlaybackActivity.class);
                            context.startActivity(intent);
                            Log.d("Audio.Offline", "OPEN OFFLINE");
                        }
                    }).setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    Log.d("Audio.Offline", "CANCEL OFFLINE");
                }
            }).create().show();
        } else {
            // Same conversion and opening as the Yes button, done without asking.
            final List<AudioChapter> audioChapters = new ArrayList();
            obAudioChapterData = chapters.iterator();
            while (true) {
                if (!obAudioChapterData.hasNext()) {
                    break;
                }
                ObAudioChapterData audioChapter = (ObAudioChapterData) obAudioChapterData.next();
                audioChapters.add(audioChapter.toObAudioChapter());
            }

            AudioBook audioBooks = new AudioBook(audioLibraryInfo);
            audioBooks.setChapters(audioChapters);
            audioBooks.activate();
            context.startActivity(new Intent(context, PlaybackActivity.class));
            Log.d("Audio.Offline", "OPEN OFFLINE");
        }
    }

    /**
     * Shows the dialog first and keeps it up while chapters are fetched; later,
     * openPlaybackWhenShowing starts playback only if the dialog is still showing. The series
     * number is parsed from the book's link segment, so a non-numeric segment throws
     * NumberFormatException before any lookup. With a downloaded chapter, playback opens straight
     * from storage and the dialog is left as it is.
     */
    public static void openBookFromService(final Context context, final AudioBookInfo audioBook, ApiSpiceService spiceService, final Dialog dialog) {
        dialog.show();
        
        final int series = Integer.parseInt(audioBook.getLinkSegment());
        ObAudioUserData data = ObAudioUserData.find(SessionManager.getInstance().getSession().getAccount().getUser().getId(), series, context);
        final AudioLibraryInfo audioLibraryInfo = data.getAudioRetrieveLibraryInfo();
        final List<ObAudioChapterData> chapters = data.getChapters(context);

        boolean isDownloaded = false;
        Iterator obAudioChapterData = chapters.iterator();
        while (obAudioChapterData.hasNext()) {
            ObAudioChapterData audioChapter = (ObAudioChapterData) obAudioChapterData.next();
            if (audioChapter.isDownloaded()) {
                isDownloaded = true;
                break;
            }
        }

        if (!isDownloaded) {
            downloadChapters(context, series, audioBook, data, spiceService, dialog);
        } else {
            final List<AudioChapter> audioChapters = new ArrayList();
            Iterator obAudioChapterData2 = chapters.iterator();
            while (true) {
                if (!obAudioChapterData2.hasNext()) {
                    break;
                }
                ObAudioChapterData audioChapter = (ObAudioChapterData) obAudioChapterData2.next();
                audioChapters.add(audioChapter.toObAudioChapter());
            }

            AudioBook audioBooks = new AudioBook(audioLibraryInfo);
            audioBooks.setChapters(audioChapters);
            audioBooks.activate();
            context.startActivity(new Intent(context, PlaybackActivity.class));
        }
    }

    private static void downloadChapters(final Context context, final int series, final AudioBookInfo audioBook, final ObAudioUserData userData, final ApiSpiceService spiceService, final Dialog dialog) {
        // Requests the download links for the series; the same final argument 2 is passed to the
        // chapter request later in this chain.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest audioDownloadRequest = userApi.getDownloadLink(SessionManager.getInstance().getSession().getAccount().getUser(), series, 2);
        // The user id is captured now so each reply can be compared with whoever is logged in when
        // it arrives; on a mismatch or logout the replies are dropped and the dialog stays
        // showing.
        final int id = SessionManager.getInstance().getSession().getAccount().getUser().getId();

        // Responses are only applied while the same user is still logged in
        if (SessionManager.getInstance().getSession().isLoggedIn() && id == SessionManager.getInstance().getSession().getAccount().getUser().getId()) {
            // Cache key is req_ plus user id and series, e.g. user 7 and series 42 give req_7_42,
            // and 600000 ms (ten minutes) is passed with it.
            spiceService.executeCached(audioDownloadRequest, "req_" + id + "_" + series, 600000L, new RequestListener<LibraryItemListResponse>() {
                @Override
                public void onSuccess(final LibraryItemListResponse response) {
                    if (SessionManager.getInstance().getSession().isLoggedIn() && id == SessionManager.getInstance().getSession().getAccount().getUser().getId()) {
                        Log.d("Audio.Service.Downlaod", "Get Data : " + ((LibraryItemList) response.getData()).getItems().size());
                        for (AudioFileInfo chapter : ((LibraryItemList) response.getData()).getItems()) {
                            Log.d("Audio.Service.Downlaod", " - " + chapter.getNumber() + " - "
                                    + chapter.getFileUrl());
                        }

                        // Chapter details are requested only after the links arrive, under the
                        // prefix reqq_ so their cache entry stays apart from the links request.
                        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest chapterRequest = userApi.getChapters(SessionManager.getInstance().getSession().getAccount().getUser(), series, 2);
                        spiceService.executeCached(chapterRequest, "reqq_" + id + "_" + series, 600000L, new RequestListener<ChapterListResponse>() {
                            @Override
                            public void onSuccess(final ChapterListResponse response2) {
                                if (SessionManager.getInstance().getSession().isLoggedIn() && id == SessionManager.getInstance().getSession().getAccount().getUser().getId()) {
                                    List<AudioFileInfo> audioFileList = ((LibraryItemList) response.getData()).getItems();
                                    List<AudioChapterInfo> audioChapterList = ((ChapterList) response2.getData()).getItems();

                                    // Re-reads the record; an id of 0 means it is not stored yet,
                                    // so it is saved before chapter rows refer to it.
                                    final ObAudioUserData data = ObAudioUserData.find(SessionManager.getInstance().getSession().getAccount().getUser().getId(), series, context);
                                    if (data.getId() == 0) {
                                        data.save(context);
                                    }

                                    List<ObAudioChapterData> localChapterList = data.getChapters(context);

                                    // Files and chapter details are paired by index, so lists of
                                    // different sizes are not merged. Instead the method falls
                                    // back to opening what is stored, with the offline prompt.
                                    if (audioFileList.size() != audioChapterList.size()) {
                                        openBook(series, context);
                                    } else {
                                        // Existing rows are updated in place; with no stored rows,
                                        // one new row is created and saved for each fetched file.
                                        if (localChapterList.size() > 0) {
                                            // Match each stored chapter with the downloaded entry of the same number
                                            int maxSize = localChapterList.size();
                                            // n is kept across rows, so each search starts at the
                                            // previous match. For rows stored in the same order as
                                            // the fetched list, each match is found on the first
                                            // try.
                                            int n = 0;
                                            for (int i = 0; i < maxSize; i++) {
                                                int tries = 0;
                                                // Steps n around the fetched list, wrapping to 0 at
                                                // the end, until the chapter numbers match or every
                                                // entry has been checked. Example: files numbered 1,
                                                // 2, 3 with n at 2 and a row for chapter 1 move n to
                                                // 0 after one try.
                                                while (tries < audioFileList.size() && localChapterList.get(i).getChapter() != audioFileList.get(n).getNumber()) {
                                                    n = (n + 1) % audioFileList.size();
                                                    tries++;
                                                }
                                                // No fetched entry has this chapter number, so the
                                                // row is left unchanged.
                                                if (tries == audioFileList.size()) {
                                                    continue;
                                                }
                                                AudioFileInfo audioFile = audioFileList.get(n);
                                                // The details entry is taken at the same index as
                                                // the matched file, relying on both fetched lists
                                                // sharing one order.
                                                AudioChapterInfo chapterInfo = audioChapterList.get(n);
                                                localChapterList.get(i).update(audioFile, chapterInfo, context);
                                                localChapterList.get(i).save(context);
                                            }
                                        } else {
                                            List<ObAudioChapterData> audioData = new ArrayList();
                                            for (int n = 0; n < audioFileList.size(); n++) {
                                                audioData.add(new ObAudioChapterData(data, audioFileList.get(n), audioChapterList.get(n)));
                                                audioData.get(n).save(context);
                                            }
                                        }

                                        // The book that is played is built from the fetched lists,
                                        // not from the stored rows just written.
                                        AudioBook audioBooks = new AudioBook(audioBook);
                                        audioBooks.addChapters(((LibraryItemList) response.getData()).getItems(), ((ChapterList) response2.getData()).getItems());
                                        if (userData.getNarrator() != null && audioBooks.getImageUrl().equals("")) {
                                            audioBooks.setImageUrl(userData.getNarrator());
                                        }

                                        ObAudioLastseen lastseen = ObAudioLastseen.find(SessionManager.getInstance().getSession().getAccount().getUser().getId(), series, context);
                                        // The stored chapter is turned into a zero-based index,
                                        // e.g. 3 becomes 2; with no last-seen record, 0 is used.
                                        int chapter = lastseen != null ? lastseen.getChapter() - 1 : 0;
                                        Log.d("Audio.Download", "Download from lastseen at " + chapter);

                                        openPlaybackWhenShowing(context, chapter, audioBooks, dialog);
                                    }
                                }
                            }

                            @Override
                            public void onError(ServiceError error) {
                                // A failed chapter request falls back to opening from storage,
                                // which asks before opening offline.
                                openBook(series, context);
                            }
                        });
                    }
                }

                @Override
                public void onError(ServiceError error) {
                    // A failed links request falls back the same way, without sending the chapter
                    // request.
                    openBook(series, context);
                }
            });
        }
    }

    // Playback screen is opened only while the progress dialog is still showing
    private static void openPlaybackWhenShowing(Context context, int lastSeen, AudioBook audioBook, Dialog dialog) {
        // Nothing happens after logout. The book is activated even when the dialog has already
        // closed; only the activity start is skipped then. If isShowing throws, the exception is
        // ignored and playback opens anyway.
        if (SessionManager.getInstance().getSession().isLoggedIn()) {
            audioBook.activate();
            try {
                if (!dialog.isShowing()) return;
            } catch (Exception e) {
            }
            Intent intent = new Intent(context, PlaybackActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Deletes only the plain files directly inside dir, keeping subdirectories and their contents;
     * a null, missing or non-directory argument does nothing.
     */
    public static void clearDirectory(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                if (!file.isDirectory()) {
                    file.delete();
                }
            }
        }
    }

    // Quicksort by chapter number
    public static List<ObAudioChapterData> sortChapters(List<ObAudioChapterData> chapters) {
        // Lists of zero or one entry are returned as given; larger lists come back as new lists.
        if (chapters.size() > 1) {
            // Pivot index is ceil(size / 2), e.g. 5 rows give 3 and 2 rows give 1, a valid index
            // for any size of 2 or more.
            int half = (int) Math.ceil(chapters.size() / 2.0);
            ObAudioChapterData sortParallel = chapters.get(half);
            List<ObAudioChapterData> less = new ArrayList();
            List<ObAudioChapterData> large = new ArrayList();
            for (int i = 0; i < chapters.size(); i++) {
                // Rows equal to the pivot go into less, except the pivot itself, which
                // joinChapters places between the halves; equal chapter numbers therefore end up
                // before it.
                if (chapters.get(i).getChapter() <= sortParallel.getChapter()) {
                    if (i != half) less.add(chapters.get(i));
                } else {
                    large.add(chapters.get(i));
                }
            }
            less = sortChapters(less);
            large = sortChapters(large);
            chapters = joinChapters(less, sortParallel, large);
        }
        return chapters;
    }

    /**
     * Concatenates less, the pivot and large, in that order, into a new list.
     */
    private static List<ObAudioChapterData> joinChapters(List<ObAudioChapterData> less, ObAudioChapterData sortParallel, List<ObAudioChapterData> large) {
        List<ObAudioChapterData> joinParallel = new ArrayList();
        for (int i = 0; i < less.size(); i++) {
            joinParallel.add(less.get(i));
        }
        joinParallel.add(sortParallel);
        for (int i = 0; i < large.size(); i++) {
            joinParallel.add(large.get(i));
        }
        return joinParallel;
    }
}
