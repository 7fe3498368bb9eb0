/*
 * Reformats markup so each tag starts a new line, indented with tabs by how deeply table, tr, td
 * and body tags are nested. parse() finds each "<...>" in a lower-cased copy of the text, but
 * copies the tag and the trimmed text before it from the original, so tag case is kept. isPlus and
 * isMinus record the prefix they matched in open_tag and close_tag, and parse() reads these to
 * decide where a closing tag goes. Tags listed in INDEX_NO_INDENT start a new line at column zero.
 */
package pluto.util.convert;

public class HtmlTableFilter {

    /**
     * Tags are matched by prefix, so any tag that begins with one of these strings raises the
     * depth.
     */
    public static final String[] INDEX_PLUS = {
            "<table",
            "<tr",
            "<td",
            "<body"
    };
    public static final String[] INDEX_MINUS = {
            "</table",
            "</tr",
            "</td",
            "</body"
    };

    public static final String[] INDEX_NO_INDENT = {
            "<if",
            "<list",
            "</if",
            "</list",
            "<comment",
            "<compress",
            "</compress"
    };

    public static final String Start = "<";
    public static final int len_Start = Start.length();

    public static final String End = ">";
    public static final int len_End = End.length();

    /**
     * Reset at each parse() call. If closing tags outnumber opening ones it goes negative, and the
     * tab loops then add nothing.
     */
    private int indent_idx = 0; 

    private String original = null;

    private String convert = null;

    /**
     * open_tag is set to "none" after every listed closing tag, so a "</td" stays on the current
     * line only when "<td" was the most recent listed opening tag. For example, "<td>x</td>" comes
     * out on one line.
     */
    private String open_tag = null;
    private String close_tag = null;

    public HtmlTableFilter(String src) {
        original = src;
        convert = src.toLowerCase();
    }

    public String parse() {

        StringBuffer tmpBuffer = new StringBuffer();
        int idx1 = 0;
        int idx2 = 0;

        indent_idx = 0;

        while (true) {
            idx1 = convert.indexOf(Start,idx2);
            if (idx1 < 0)
                break;

            // Text between tags is trimmed, so the spacing and line breaks around tags are
            // dropped.
            tmpBuffer.append(original.substring(idx2,idx1).trim());


            // Positions found in convert are used to cut original, so the two strings must line up
            // character for character.
            idx2 = convert.indexOf(End,idx1 + len_Start);
            if (idx2 < 0)
                break;

            idx2+= len_End;
            String tag = convert.substring(idx1,idx2);

            if (isPlus(tag)) {
                tmpBuffer.append("\r\n");
                for (int i = 0; i < indent_idx ; i++)
                    tmpBuffer.append("\t");
                indent_idx++;
            } else if ( isMinus(tag)) {

                indent_idx--;
                // a closing td right after an opening td stays on the same line
                if (!("<td".equals(open_tag)&&close_tag.equals("</td"))) {
                    tmpBuffer.append("\r\n");
                    for (int i = 0; i < indent_idx ; i++)
                        tmpBuffer.append("\t");
                }
                open_tag = "none";
            } else if (isIndent(tag)) {
                tmpBuffer.append("\r\n");
            } else {
                tmpBuffer.append("\r\n");
                for (int i = 0; i < indent_idx ; i++)
                    tmpBuffer.append("\t");
            }

            tmpBuffer.append(original.substring(idx1,idx2));
        }

        // idx1 < 0 means no "<" is left, so the text after the last tag is copied untrimmed.
        // Otherwise a "<" had no closing ">", and everything from it on is copied unchanged.
        if (idx1 < 0) {
            tmpBuffer.append(original.substring(idx2));
        } else {
            tmpBuffer.append(original.substring(idx1));
        }

        return tmpBuffer.toString();
    }

    private boolean isPlus(String src) {
        if (src == null)
            return false;

        for (int i = 0; i < INDEX_PLUS.length ; i++) {
            if (src.startsWith(INDEX_PLUS[i])) {
                open_tag=INDEX_PLUS[i];
                return true;
            }
        }

        return false;
    }

    private boolean isMinus(String src) {
        if (src == null)
            return false;

        for (int i = 0; i < INDEX_MINUS.length ; i++) {
            if (src.startsWith(INDEX_MINUS[i])) {
                close_tag=INDEX_MINUS[i];
                return true;
            }
        }

        return false;
    }

    private boolean isIndent(String src) {
        if (src == null)
            return false;

        for (int i = 0; i < INDEX_NO_INDENT.length ; i++) {
            if (src.startsWith(INDEX_NO_INDENT[i])) 
                return true;
        }

        return false;
    }

}
