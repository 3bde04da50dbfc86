/*
 * Downloads every file named by a listing. A source RequestTask first yields a list of FileInfo. A
 * FileDownloader is then built for each entry, skipping non-Android entries whose id also appears
 * on an Android-only entry, and the downloaders run as a TaskQueue. Each downloaded temp file is
 * moved into place as it succeeds. Once the queue empties, the whole list is posted as the result
 * and slot `position` is freed through the SlotListener. In page mode, files land in the target
 * directory as "page_<id>.ob" and are handed to the sink.
 */
package melnevex.lib.download;

import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.FileUtils;
import melnevex.lib.data.FileInfo;
import melnevex.lib.purchase.listener.StateListener;
import melnevex.lib.ui.interactive.FileSelectListener;

public class FileListDownloader extends RequestTask<List<FileInfo>>
{
    private RequestTask<List<FileInfo>> source;
    private boolean loaded;
    /**
     * In page mode this is the destination directory. Otherwise it is a file path whose parent
     * directory is used for downloads.
     */
    private File target;
    private boolean finished = true;
    private boolean success = true;
    private TaskQueue batch;
    private SlotListener callback;
    private int position;
    private boolean paused;
    private StateListener progressListener;
    private Handler taskHandler;
    private int pageNo;
    private boolean pageMode;
    private FileSelectListener sink;

    public FileListDownloader(RequestTask<List<FileInfo>> source, File saveFile, String fileName, int pageNo)
    {
        this.source = source;
        target = saveFile;
        this.pageNo = pageNo;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public void pause()
    {
        this.paused = true;
    }

    public void enablePageMode()
    {
        pageMode = true;
    }

    public void setSink(FileSelectListener listener)
    {
        sink = listener;
    }

    public void setProgressListener(StateListener listener)
    {
        progressListener = listener;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    @Override
    protected void onStart(Handler handler)
    {
        this.taskHandler = handler;

        // The listener is attached before the source starts, so the source's result cannot arrive
        // unhandled.
        source.setListener(new ResultCallback<List<FileInfo>>()
        {
            @Override
            public void onResult(Result<List<FileInfo>> result)
            {
                if (result.isSuccess())
                {
                    loaded = true;
                    final List<FileInfo> items = result.getValue();
                    int itemCount = items.size();
                    List<FileDownloader> downloaders = new ArrayList<>();

                    List<String> androidOnly = new ArrayList<>();
                    // For example, entries A(id "p1") and B(id "p1", Android-only) give
                    // androidOnly = ["p1"]. The loop below then skips A and downloads only B.
                    for (FileInfo info : items)
                    {
                        if (info.isAndroidOnly())
                        {
                            androidOnly.add(info.getFileId());
                        }
                    }
                    loop:
                    for (int i = 0; i < itemCount; i++)
                    {
                        FileInfo fileInfo = items.get(i);
                        // Skip files that have an Android-only counterpart
                        if (!fileInfo.isAndroidOnly())
                        {
                            boolean hasDuplicate = false;
                            for (String fileId : androidOnly)
                            {
                                if (fileId.equals(fileInfo.getFileId()))
                                {
                                    hasDuplicate = true;
                                    break;
                                }
                            }
                            if (hasDuplicate)
                            {
                                continue loop;
                            }
                        }

                        FileInfo info = items.get(i);
                        FileDownloader downloader = createDownloader(info, taskHandler);
                        downloaders.add(downloader);
                    }

                    if (downloaders.size() > 0)
                    {
                        batch = new TaskQueue(downloaders);
                        batch.setFinishCallback(new QueueListener()
                        {
                            @Override
                            public void onQueueEmpty()
                            {
                                finished = true;
                                // The posted result is marked successful with the full list even
                                // when some files failed; the per-file outcome is only reflected
                                // in isSuccess.
                                success = batch.isAllSucceeded();
                                Result<List<FileInfo>> result = Result.success(items, "");
                                postResult(result);
                                if (callback != null)
                                {
                                    callback.onSlotFree(position);
                                }
                            }
                        });
                        batch.start(context);
                    } else
                    {
                        // When every entry was filtered out or the list was empty, the list is
                        // posted at once and the slot is freed without starting a queue.
                        Result<List<FileInfo>> nullResult = Result.success(items, "");
                        postResult(nullResult);
                        if (callback != null)
                        {
                            callback.onSlotFree(position);
                        }
                    }
                } else
                {
                    success = false;
                    finished = true;
                    // A failed listing posts a null value with the success flag false.
                    Result<List<FileInfo>> nullResult = new Result<>(null, "", false);
                    postResult(nullResult);
                    if (callback != null)
                    {
                        callback.onSlotFree(position);
                    }
                }
            }
        });

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The source is started through the handler from onStart rather than directly in
                // this call.
                source.start2(context);
            }
        });
    }

    public void stopTask()
    {
        if (batch != null)
        {
            batch.resume();
        }
    }

    @Override
    protected void onCancel()
    {
        // Cancelling only pauses the queue of file downloads.
        if (batch != null)
        {
            batch.pause();
        }
    }

    public void setCallback(SlotListener callback, int position)
    {
        this.position = position;
        this.callback = callback;
    }

    private FileDownloader createDownloader(final FileInfo info, Handler handler)
    {
        File saveDir = target;
        StateListener listener = progressListener;

        if (!pageMode)
        {
            // Outside page mode, downloads go to the directory that contains the target file.
            saveDir = saveDir.getParentFile();
        }
        // Hash verification is requested only for ids without a dot.
        FileDownloader downloader = new FileDownloader(info.getPrimaryUrl(), saveDir, info.getFileId(), listener, hasNoExtension(info));
        downloader.setListener(new ResultCallback<File>()
        {
            @Override
            public void onResult(Result<File> result)
            {
                if (result.isSuccess())
                {
                    File downloadedFile = result.getValue();
                    // The file is moved as soon as each download succeeds, before the queue as a
                    // whole finishes.
                    moveFile(info, downloadedFile);
                }
            }
        });
        return downloader;
    }

    private void moveFile(FileInfo info, File downloadedFile)
    {
        String fileId = info.getFileId();
        if (pageMode)
        {
            File pageFile = new File(target, "page_" + fileId + ".ob");
            // The rename happens only if the page file resolves inside target, and the sink is
            // notified only if the rename succeeds.
            if (isWithin(target, pageFile) && downloadedFile.renameTo(pageFile))
            {
                info.setFilePath(pageFile.getPath());
                sink.onFileSelected(info);
            }
        } else
        {
            // Ids containing a dot are assets. For example, "clip_android.mp4" is stored as
            // "clip.mp4" at the location getInteractiveAssetAt gives for pageNo.
            if (fileId.indexOf('.') > -1)
            {
                if (fileId.contains("_android"))
                {
                    fileId = fileId.replace("_android", "");
                }
                File targetFile = FileUtils.getInteractiveAssetAt(target.getParentFile(), fileId, pageNo);
                downloadedFile.renameTo(targetFile);
            } else
            {
                // An extensionless id replaces the target file itself, and the path is recorded
                // only if the rename succeeds.
                if (downloadedFile.renameTo(target))
                {
                    info.setFilePath(target.getPath());
                }
            }
        }
    }

    private boolean hasNoExtension(FileInfo info)
    {
        return info.getFileId().indexOf('.') <= -1;
    }

    private static boolean isWithin(File dir, File file)
    {
        try
        {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Same canonical-path prefix test as in FileDownloader: the appended separator keeps a
            // sibling such as "/t2" from passing for base "/t".
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException ex)
        {
            return false;
        }
    }
}
