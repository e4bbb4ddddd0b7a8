import Comm_3761.AbsCallback;
import Comm_3761.Constant;
import Comm_3761.DataParametersBean_3761;
import Comm_3761.GetDataForPara;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part: a broadcast address search (AFN 0A F89) over the RF serial port, printing the
 * address each concentrator answers with. /dev/ttyMT2 is pointed at a pty by -D/dev/ttyMT2=PATH
 * (or -Dhhu=PATH).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void searchConcentrators() {
        if (System.getProperty("/dev/ttyMT2") == null && System.getProperty("hhu") != null) {
            System.setProperty("/dev/ttyMT2", System.getProperty("hhu"));
        }
        DataParametersBean_3761 bean = new DataParametersBean_3761();
        bean.setAddr(Constant.BROADCAST);
        bean.setAfn("0A");
        bean.setFn("89");
        bean.setPn("");
        bean.setSeq("6E");
        new GetDataForPara(RuntimeEnvironment.getApplication()).communication(bean, new AbsCallback() {
            @Override
            public void succeed(String res) {
                System.out.println("Concentrator address: " + res);
            }

            @Override
            public void failed(String err) {
                System.out.println("Failed: " + err);
            }
        });
    }
}
