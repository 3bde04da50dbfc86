/*
 * Supplies EpubInfo for one issue to the TaskFactory machinery. createDataHolder returns cached
 * info read from disk when the issue's files are already present. createTask builds an
 * EpubDownloadTask that receives the holder, the issue and the session's API client.
 */
package melnevex.lib.download;

import java.io.File;

import melnevex.lib.FileUtils;
import melnevex.lib.data.EpubInfo;
import melnevex.lib.ui.callback.issue.IssueItem;

public class EpubInfoLoader extends TaskFactory<EpubInfo>
{
    private IssueItem issue;

    public EpubInfoLoader(IssueItem issue)
    {
        this.issue = issue;
    }

    public boolean isSameIssue(IssueItem otherIssue)
    {
        // Issues are matched only by issue code.
        return otherIssue.getIssueCode().equals(issue.getIssueCode());
    }

    @Override
    protected DataHolder<EpubInfo> createDataHolder()
    {
        // Stays null unless both "epInfo.ob" in the current user's issue directory and
        // "base/book.ob" in the issue's epub directory exist.
        DataHolder<EpubInfo> result = null;
        File issueDir = FileUtils.getIssueDir(issue, AppSession.getInstance().getCurrentUser().getUserName());
        File infoFile = new File(issueDir, "epInfo.ob");
        if (infoFile.exists())
        {
            boolean bugfix = (new File(FileUtils.getEpubDirectory(issue), "base/book.ob")).exists();
            if (bugfix)
            {
                byte[] data = FileUtils.readFileBytes(infoFile, false);
                // The bytes are decoded with the platform default charset before being parsed as
                // JSON.
                String json = new String(data);
                EpubInfo info = new EpubInfo(json);
                result = new DataHolder<>(info);
            }
        }
        return result;
    }

    @Override
    public CallbackTask<EpubInfo> createTask(DataHolder<EpubInfo> holder)
    {
        return new EpubDownloadTask(holder, issue, AppSession.getInstance().getApiClient());
    }
}
