/*
 * Rewrites an HTML poll mail body so each form holding the ${map_link} marker is rebuilt with
 * hidden inputs that encode every answer choice, and adds one WebPollMetaData element per choice
 * to this Vector. process drives the work: it may first wrap the body in a form through addForm,
 * then walks each form and hands the marked ones to convertForm, which advances the link_index
 * counter that process seeded. The rewritten text is kept for getModify, which returns null until
 * some process call reaches its end.
 */
package mercury.contents.mass.webpoll;

import java.util.Properties;
import java.util.Vector;

import mercury.contents.common.util.TrackingInfoConvertor;
import mercury.contents.mass.research.AnsProperty;
import mercury.contents.mass.research.FormTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

public class WebPollModifier extends Vector
{
    private static final Logger log = LoggerFactory.getLogger(WebPollModifier.class);

    /**
     * Opening-form template read in the static block; convertForm fills its ${...} placeholders
     * from SCHEDULE_INFO and writes it in place of the original opening form tag.
     */
    public static String RESEARCH_FORM_START = null;


    /**
     * Text written in place of the first ${map_link} in the result.
     */
    public static String RESEARCH_SUBMIT_BUTTON = null;


    private String body = null;

    /**
     * Next emsinfo_ suffix, seeded from the index given to process and raised once per hidden
     * input that convertForm writes, so names stay distinct across all forms of one body.
     */
    private int link_index = 0;

    FormTokenizer myFormTokenizer = new FormTokenizer();

    private String PARSED_RESULT_STRING = null;

    /**
     * Read without a null check by process and convertForm, so it must be supplied through the
     * Properties constructor.
     */
    protected Properties SCHEDULE_INFO = null;

    static
    {
        RESEARCH_FORM_START = eMsSystem.getProperty("ems.webpoll.tag", "defaultadd");

        RESEARCH_SUBMIT_BUTTON = eMsSystem.getProperty("ems.submit.link", "submit button");
    }

    public WebPollModifier() throws Exception
    {
    }

    public WebPollModifier(Properties prop) throws Exception
    {
        SCHEDULE_INFO = prop;
    }

    public String getModify()
    {
        return PARSED_RESULT_STRING;
    }

    public boolean process(String content, int idx)
    {
        body = content;
        link_index = idx + 1;
        String source = body.toLowerCase();

        // Searches run on a lowercased copy so tags and marker match in any case; a body without
        // the marker is left alone and getModify keeps its earlier value.
        if (source.indexOf("${map_link}") < 0)
        {
            // do nothing
            return false;
        }

        // With no form at all, addForm wraps the body content in a bare form; if body tags are
        // missing the text is unchanged and the loop below finds no form.
        if (source.indexOf("<form") < 0)
        {
            body = addForm(body);
            source = body.toLowerCase();
        }

        int idx1 = 0;
        int idx2 = 0;
        int idxSF = 0;
        int idxEF = 0;

        StringBuffer buffer = null;
        try
        {
            buffer = new StringBuffer(1024);
            buffer.setLength(0);

            // idx2 marks the end of what is already copied; each pass copies the text before the
            // next form, then that form either rebuilt or as it was.
            while ((idx1 = source.indexOf("<form", idx2)) >= 0)
            {
                buffer.append(body.substring(idx2, idx1));
                // end of the opening form tag
                idxSF = source.indexOf(">", idx1);
                // A break here leaves idx1 at the unfinished form, so the tail step copies from
                // that form onward unchanged.
                if (idxSF < 0)
                    break;

                idxSF++;
                idxEF = source.indexOf("</form", idx1);
                if (idxEF < 0)
                    break;

                idx2 = source.indexOf(">", idxEF);
                if (idx2 < 0)
                    break;
                idx2++;

                // The span starts with "<form", so a found marker is always past index 0; only the
                // inner HTML between the tags is passed on, and convertForm supplies new opening
                // and closing tags.
                if (source.substring(idx1, idx2).indexOf("${map_link}") > 0)
                {
                    try
                    {
                        buffer.append(convertForm(body.substring(idxSF, idxEF)));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        log.error(e.getMessage());
                        // On failure the original form is kept, but metadata and link_index steps
                        // already made by convertForm are not rolled back.
                        buffer.append(body.substring(idx1, idx2));
                    }
                }
                else
                {
                    buffer.append(body.substring(idx1, idx2));
                }
            }

            // idx1 < 0 means the loop ran out of forms, so only the text after the last closing
            // tag remains to copy.
            if (idx1 < 0)
                buffer.append(body.substring(idx2));

            else
                buffer.append(body.substring(idx1));

            // Only the first marker is replaced with the submit button; any later ones stay in the
            // text.
            int startIdx = buffer.toString().toLowerCase().indexOf("${map_link}");
            int lastIdx = startIdx + "${map_link}".length();

            PARSED_RESULT_STRING = buffer.substring(0, startIdx) + RESEARCH_SUBMIT_BUTTON + buffer.substring(lastIdx);
            // Test sends swap the close placeholder for the test one; all other sends get the
            // encoded CLOSE_DATE.
            if (StringUtil.trimNull(SCHEDULE_INFO.getProperty("SEND_STATE")).equals("TEST"))
            {
                PARSED_RESULT_STRING = PARSED_RESULT_STRING.replaceAll("\\$\\{enc_p_close\\}", "\\$\\{enc_t_close\\}");
            }
            else
            {
                PARSED_RESULT_STRING = PARSED_RESULT_STRING.replaceAll("\\$\\{enc_p_close\\}", TrackingInfoConvertor
                        .enc_CLOSE(SCHEDULE_INFO.getProperty("CLOSE_DATE")));
            }

            return true;
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        finally
        {
            buffer = null;
        }
    }

    /**
     * Builds the replacement form: the expanded template, a marker input valued -1, one hidden
     * input per answer value found by FormTokenizer, then the inner HTML and a closing tag.
     * Example: with link_index 1 and a type-4 field q1 with values a and b, it writes
     * emsinfo_1=-1, emsinfo_2=4_q1_a, emsinfo_3=4_q1_b and leaves link_index at 4.
     */
    protected String convertForm(String src) throws Exception
    {
        // add param
        StringBuffer buffer = null;
        try
        {
            StringBuffer buffer1 = new StringBuffer(1024);
            buffer1.setLength(0);

            StringConvertUtil.ConvertString(buffer1, RESEARCH_FORM_START, SCHEDULE_INFO, "${", "}", false, true);

            buffer1.append("\r\n");

            buffer1.append("<input type=\"hidden\" name=\"emsinfo_");
            buffer1.append(String.valueOf(link_index++));
            buffer1.append("\" value=\"-1\">\r\n");

            myFormTokenizer.process(src);
            for (int i = 0; i < myFormTokenizer.size(); i++)
            {
                AnsProperty oneAp = (AnsProperty) myFormTokenizer.elementAt(i);
                String name = oneAp.getNAME();
                short type = oneAp.getTYPE();
                Vector values = oneAp.getVALUE();

                for (int j = 0; j < values.size(); j++)
                {
                    String typeStr = null;
                    // Type label is used only in desc for the metadata and debug log.
                    switch (type)
                    {
                        case 1:
                        {
                            typeStr = "TEXT";
                            break;
                        }
                        case 2:
                        {
                            typeStr = "TEXT AREA";
                            break;
                        }
                        case 3:
                        {
                            typeStr = "CHECK BOX";
                            break;
                        }
                        case 4:
                        {
                            typeStr = "RADIO BOX";
                            break;
                        }
                        case 5:
                        {
                            typeStr = "SELECT";
                            break;
                        }
                        default:
                        {
                            typeStr = "Unknown";
                            break;
                        }
                    }

                    String oneValue = (String) values.elementAt(j);
                    String tempValue = type + "_" + name + "_" + oneValue;
                    String desc = name + "(" + oneValue + ") : " + typeStr;
                    String tempName = new StringBuilder("emsinfo_").append(link_index).toString();

                    // The metadata carries the same index as the hidden input name, so a submitted
                    // emsinfo_N can be matched to its entry.
                    this.addElement(
                            (Object) (new WebPollMetaData(link_index, desc, name, oneValue, type)));

                    if (log.isDebugEnabled())
                        log.debug("Debug: " + desc);

                    buffer1.append("<input type=\"hidden\" name=\"");
                    buffer1.append(tempName);
                    buffer1.append("\" value=\"");
                    buffer1.append(tempValue);
                    buffer1.append("\">\r\n");

                    link_index++;
                }
            }

            buffer1.append(src);
            buffer1.append("\r\n</form>");

            return buffer1.toString();
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            buffer = null;
        }
    }

    /**
     * Inserts <form> right after the opening body tag and </form> before the closing one; if
     * either body tag or the end of the opening tag is missing, source comes back unchanged.
     */
    protected String addForm(String source)
    {
        // wrap the body content in a form
        String src = source.toLowerCase();
        int idx1 = src.indexOf("<body");
        if (idx1 < 0)
        {
            // return original src
            return source;
        }
        int idx2 = src.indexOf(">", idx1);
        if (idx2 < 0)
        {
            // return original src
            return source;
        }
        int insert_start_point = idx2 + 1;
        int idx11 = src.indexOf("</body", insert_start_point);
        if (idx11 < 0)
        {
            // return original src
            return source;
        }

        StringBuffer buffer = null;
        try
        {
            StringBuffer buffer1 = new StringBuffer(1024);
            buffer1.setLength(0);

            buffer1.append(source);
            // The closing tag goes in first because it lies later, so the earlier insert point
            // still holds.
            buffer1.insert(idx11, "</form>");
            buffer1.insert(insert_start_point, "<form>");

            return buffer1.toString();
        }
        finally
        {
            buffer = null;
        }
    }
}
