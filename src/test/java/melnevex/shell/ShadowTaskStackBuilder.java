package melnevex.shell;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.os.Bundle;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric records the activities that a context starts, except those that TaskStackBuilder
 * starts (through Context.startActivitiesAsUser, which it does not shadow): here the stack goes
 * through Context.startActivities, which it records. Parse opens a push this way.
 */
@Implements(TaskStackBuilder.class)
public class ShadowTaskStackBuilder {

    @RealObject
    private TaskStackBuilder real;

    @Implementation
    protected void startActivities(Bundle options, UserHandle userHandle) {
        Context source = ReflectionHelpers.getField(real, "mSourceContext");
        source.startActivities(real.getIntents(), options);
    }
}
