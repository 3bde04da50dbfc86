/*
 * Declares two calls: reset, and setIssue taking an IssueItem.
 */
package melnevex.lib.ui.bookmark;

import melnevex.lib.ui.callback.issue.IssueItem;

public interface IssueItemController {
    void reset();
    void setIssue(IssueItem issue);
}
