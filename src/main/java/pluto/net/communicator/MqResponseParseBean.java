/*
 * Turns a push response payload from the message queue into flat fields used to match the response
 * back to its send record. The constructor calls parse directly; the no-argument constructor plus
 * parse, with clear between uses, lets one bean be reused. parse splits the payload id on "&&",
 * reads the device id and request uid, and chooses a send type from the uid prefix. It then
 * derives the list table, post id and customer id from that uid, and maps the return code to a
 * code string and a success flag.
 */
package pluto.net.communicator;

import com.humuson.tms.common.util.PushResponseConverToCodeUtil;
import com.humuson.tms.constrants.CommonType;
import com.humuson.tms.mq.model.MgsPush;

import lombok.Data;

@Data
public class MqResponseParseBean {

    private long deviceId;
    private String reqUid;
    private String custId;
    private CommonType sendType;
    private String listTableName;
    private String postId;
    private String returnCode;
    private String serverId;
    private boolean isSuccess = false;

    /**
     * Suffixes taken from the request uid are appended to these prefixes to build the send list
     * table name.
     */
    private final String AUTO_TABLE_PREFIX = "TMS_AUTO_SEND_LIST_";
    private final String CAMP_TABLE_PREFIX = "TMS_CAMP_SEND_LIST_";

    /**
     * 빈 생성자 생성
     */
    public MqResponseParseBean() {
        super();
    }

    /**
     * MqResponseParseBean 생성자 생성
     * @param payload
     * @throws Exception
     */
    public MqResponseParseBean(MgsPush.Response.ResponsePayload payload) throws Exception{
        parse(payload);
    }

    /**
     * payload 파싱
     * @param payload
     * @throws Exception
     */
    public void parse(MgsPush.Response.ResponsePayload payload) throws Exception {
        // The id must split into 3 or 4 parts; part 0 is never read, part 1 must be a decimal
        // long, part 2 is the request uid, and an optional part 3 is the campaign customer id.
        String[] splitId = payload.getId().split("&&");

        if (splitId.length <= 2 || splitId.length >= 5) {
            throw new Exception(
                    "MqResponseParseBean ResponsePayload.getId parse ERROR! length range out(splitId.length <= 2 || splitId.length >= 5) payload.getId() :"
                            + payload.getId());
        }

        deviceId = Long.parseLong(splitId[1]);
        reqUid = splitId[2];

        // Example for an auto uid "AA55^cust|07": the table is TMS_AUTO_SEND_LIST_07, postId is
        // "55" and custId is "cust"; a uid without "^" or "|" throws
        // ArrayIndexOutOfBoundsException.
        if (reqUid.startsWith("AA")) {
            sendType = CommonType.AUTO;
            listTableName = new StringBuilder(AUTO_TABLE_PREFIX).append(reqUid.split("\\|")[1]).toString();
            postId = reqUid.split("\\^")[0].replace("AA", "");

            custId = reqUid.split("\\^")[1].split("\\|")[0];

        } else if (reqUid.startsWith("CC")) {
            sendType = CommonType.CAMP;
            // Fixed positions: characters 6-7 give the table suffix and characters 2-14 the post
            // id, so a campaign uid shorter than 15 characters throws
            // StringIndexOutOfBoundsException.
            listTableName = new StringBuilder(CAMP_TABLE_PREFIX).append(reqUid.substring(6, 8)).toString();
            postId = reqUid.substring(2, 15);

            // 4번째 항목이 있으면 고객 ID
            if (splitId.length == 4) {
                custId = splitId[3];
            }

        } else if (reqUid.startsWith("CT") || reqUid.startsWith("AT")) {
            sendType = CommonType.TEST;
        }

        serverId = payload.getServerId();
        returnCode = PushResponseConverToCodeUtil
                .responseToResponseCode(String.valueOf(payload.getReturnCode().getNumber()));

        // parse only ever sets isSuccess to true, so a reused bean must be cleared first or an
        // earlier success would stick.
        if (MgsPush.Response.ReturnCode.SUCCESSFUL.equals(payload.getReturnCode())
                || MgsPush.Response.ReturnCode.SENDING.equals(payload.getReturnCode())
                || MgsPush.Response.ReturnCode.SENDING_CCS.equals(payload.getReturnCode())) {
            isSuccess = true;
        }
    }

    /**
     * clear 함수 입니다.
     */
    public void clear() {
        deviceId = -1;
        reqUid = null;
        custId = null;
        sendType = null;
        listTableName = null;
        postId = null;
        returnCode = null;
        isSuccess = false;
    }
}
