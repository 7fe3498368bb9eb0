/*
 * Holds the content of one push message as a mutable value object filled by chained setters, each
 * of which returns this. Lombok generates a getter per field, plus toString, equals and hashCode
 * over all instance fields, so two messages with equal field values compare equal. The public
 * String constants carry no behaviour here; they are fixed keys and short codes for other code to
 * use.
 */
package moon.logprocess.module;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Because hashCode depends on every mutable field, changing a message after putting it in a
 * HashSet or using it as a HashMap key makes it unfindable there.
 */
@ToString
@EqualsAndHashCode
public class PushMessage {

  /**
   * Key names whose values equal the constant names; for example, PUSH_TITLE is "PUSH_TITLE".
   */
  public static final String MSG_UID = "MSG_UID";

  public static final String MSG_TYPE = "MSG_TYPE";
  public static final String PUSH_TITLE   = "PUSH_TITLE";
  public static final String PUSH_MSG     = "PUSH_MSG";
  public static final String PUSH_IMG     = "PUSH_IMG";

  public static final String PUSH_KEY     = "PUSH_KEY";
  public static final String PUSH_VALUE   = "PUSH_VALUE";

  public static final String POPUP_CONTENT  = "POPUP_CONTENT";
  public static final String INAPP_CONTENT  = "INAPP_CONTENT";
  
  public static final String PUSH_TTL = "PUSH_TTL";

  public static final String SMS_CONTENT  = "SMS_CONTENT" ;
  public static final String EXPIRE_DATE  = "EXPIRE_DATE" ;
  public static final String ETC1         = "ETC1";
  public static final String ETC2         = "ETC2";
  public static final String ETC3         = "ETC3";
  public static final String ETC4         = "ETC4";
  public static final String ETC5         = "ETC5";
  public static final String ETC6         = "ETC6";
  
  /**
   * One-letter codes H, T, A and L.
   */
  public static final String HTML    = "H";
  public static final String TEXT    = "T";
  public static final String ATTACH  = "A";
  public static final String LINK    = "L";
  
  /**
   * Two-letter codes OP and OM.
   */
  public static final String ONLY_PUSH = "OP";
  public static final String INBOX_MSG = "OM";

  @Getter private String msgType;

  /**
   * These four start as empty strings rather than null, so their getters return "" until set; the
   * other String fields start as null.
   */
  @Getter private String pushTitle ="";
  @Getter private String pushMsg ="";
  @Getter private String inAppContent ="";
  @Getter private String popupContent ="";

  @Getter private String pushImg;

  @Getter private String pushKey;
  @Getter private String pushValue;

  @Getter private String msgUid;
  /**
   * A primitive int, so an unset TTL reads as 0 and cannot be told apart from an explicit 0.
   */
  @Getter private int pushTtl;
  
  @Getter private String smsContent;
  @Getter private String expireDate;
  @Getter private String etc1;
  @Getter private String etc2;
  @Getter private String etc3;
  @Getter private String etc4;
  @Getter private String etc5;
  @Getter private String etc6;
 
  /**
   * Setters store the argument as given, including null, which replaces the empty-string defaults
   * above.
   */
  public PushMessage setMsgType(final String msgType) {
    this.msgType = msgType;
    return this;
  }

  public PushMessage setPushTitle(final String pushTitle) {
    this.pushTitle = pushTitle;
    return this;
  }

  public PushMessage setPushMsg(final String pushMsg) {
    this.pushMsg = pushMsg;
    return this;
  }

  public PushMessage setInAppContent(final String inAppContent) {
    this.inAppContent = inAppContent;
    return this;
  }

  public PushMessage setPopupContent(final String popupContent) {
    this.popupContent = popupContent;
    return this;
  }

  public PushMessage setPushImg(final String pushImg) {
    this.pushImg = pushImg;
    return this;
  }
  
  public PushMessage setPushKey(final String pushKey) {
    this.pushKey = pushKey;
    return this;
  }

  public PushMessage setPushValue(final String pushValue) {
    this.pushValue = pushValue;
    return this;
  }

  public PushMessage setMsgUid(final String msgUid) {
    this.msgUid = msgUid;
    return this;
  }

  public PushMessage setPushTtl(final int pushTtl){
    this.pushTtl = pushTtl;
    return this;
    
  }
  
  public PushMessage setSmsContent(final String smsContent){
    this.smsContent = smsContent;
    return this;
    
  }
  
  public PushMessage setExpireDate(final String expireDate){
    this.expireDate = expireDate;
    return this;
    
  }
  
  public PushMessage setEtc1(final String etc1){
    this.etc1 = etc1;
    return this;
    
  }
  
  public PushMessage setEtc2(final String etc2){
    this.etc2 = etc2;
    return this;
    
  }
  
  public PushMessage setEtc3(final String etc3){
    this.etc3 = etc3;
    return this;
    
  }
  
  public PushMessage setEtc4(final String etc4){
    this.etc4 = etc4;
    return this;
    
  }
  
  public PushMessage setEtc5(final String etc5){
    this.etc5 = etc5;
    return this;
    
  }

  public PushMessage setEtc6(final String etc6){
    this.etc6 = etc6;
    return this;
    
  }

}
