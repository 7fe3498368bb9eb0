/*
 * Test variant of the single-recipient tracking producer: after the parent setup it rebuilds the
 * instance tracking URL from the encoded list table, POST_ID as mail id and close date, and
 * renames the worker and its work file for test output.
 */
package mercury.contents.mass.webproducer;

import java.util.Properties;

import pluto.util.convert.TrackingInfoConvertor;

public class SingleRcptTestTrackingContentPD extends SingleRcptTrackingContentPD
{
    @Override
    protected void initProperty(Properties info) throws Exception
    {
        super.initProperty(info);

        POST_ID = SCHEDULE_INFO.getProperty("POST_ID");

        // Each encoded part is followed by "&", the last one included.
        TMP_BUFFER.setLength(0);
        TMP_BUFFER.append(TRACKING_URL);
        TMP_BUFFER.append(TrackingInfoConvertor.enc_LIST_TABLE(SCHEDULE_INFO.getProperty("LIST_TABLE")));
        TMP_BUFFER.append("&");
        TMP_BUFFER.append(TrackingInfoConvertor.enc_MAIL_ID(POST_ID));
        TMP_BUFFER.append("&");
        TMP_BUFFER.append(TrackingInfoConvertor.enc_CLOSE(SCHEDULE_INFO.getProperty("CLOSE_DATE")));
        TMP_BUFFER.append("&");

        instance_TRACKING_URL = TMP_BUFFER.toString();

        setName(POST_ID + "_WindForceTestTrackingContentPD");
        WORK_FILE_ID = POST_ID + "_o_test";
    }
}
