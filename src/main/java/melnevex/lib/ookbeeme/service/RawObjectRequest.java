package melnevex.lib.ookbeeme.service;

import com.octo.android.robospice.d.a.e_2;
import com.octo.android.robospice.f.c.a_2;
import com.octo.android.robospice.g.b_2;

/**
 * Requests the url with Object as the target type, so no typed response class is involved.
 */
public class RawObjectRequest extends a_2<Object> {
    private String url;

    public RawObjectRequest(String url) {
        super(Object.class);
        this.url = url;
        // This policy returns zero from both getters and does nothing with the error passed to it.
        setRetryPolicy(new b_2() {


            @Override
            public int a() {
                return 0;
            }

            @Override
            public long b() {
                return 0;
            }

            @Override
            public void a(e_2 error) {

            }
        });
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return getRestTemplate().a(url, Object.class, new Object[0]);
    }


}
