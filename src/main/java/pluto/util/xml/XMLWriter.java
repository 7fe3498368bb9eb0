/*
 * Serializes a DOM Document as indented XML text to an eMsFileWriter. outResult stores the writer
 * and DTD path, writes the XML declaration, and writes a DOCTYPE when the first child is an
 * element. It then walks the tree recursively through print, adding one tab per depth level.
 * Attribute and text values go through normalize, which escapes markup characters using one shared
 * buffer. The canonical flag changes how entity references, CDATA sections and line breaks are
 * written. print reads the writer and DTD path that outResult sets, so outResult is the entry
 * point.
 */
package pluto.util.xml;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pluto.io.eMsFileWriter;

public class XMLWriter {

    private static final Logger log = LoggerFactory.getLogger(XMLWriter.class);

    private static final String __TAB 							= "\t";
    private static final String __TAG_OPEN 					    = "<";
    private static final String __END_TAG_OPEN				    = "</";
    private static final String __TAG_CLOSE 					= ">";
    private static final String __NO_CHILD_TAG_CLOSE   	= "/>";
    private static final String __ATTR_OPEN 					= "=\"";
    private static final String __ATTR_CLOSE                    = "\"";
    private static final String __BLANK                            = " ";

    private static final String __PROCESSING_INSTRUCTION_NODE_OPEN  = "<?";
    private static final String __PROCESSING_INSTRUCTION_NODE_CLOSE = "?>";

    private static final String __N_PERCENT                         = "&";
    private static final String __SEMICOLON                         = ";";

    private static final String __CDATA_OPEN                        = "<![CDATA[";
    private static final String __CDATA_CLOSE                       = "]]>";

    /**
     * Only used to label the XML declaration; the writer's own encoding is not changed here.
     */
    private String PRINTWRITER_ENCODING = "euc-kr";

    /**
     * When true, entity references are expanded, CDATA is written as escaped text, and CR or LF in
     * escaped values become numeric references.
     */
    private boolean canonical = false;
	private eMsFileWriter WRITER      = null;
	private String        DTDFile     = null;

	/**
	 * Reused by every normalize call and cleared at its start, which is why normalize is
	 * synchronized.
	 */
	private StringBuffer __INNER_WORK_BUFFER        = null;

	public XMLWriter() throws Exception {
        canonical                = false      ;
        __INNER_WORK_BUFFER      = new StringBuffer(256);
    }
	
	public void outResult(eMsFileWriter __STREAM, Document myDoc, String df) throws Exception {
		this.DTDFile     = df;
        this.WRITER      = __STREAM;

        this.WRITER.println("<?xml version=\"1.0\" encoding=\"" + getWriterEncoding() + "\"?>");

        Node nodeHead = myDoc.getFirstChild();
        int  nodeType = nodeHead.getNodeType();

        // If the first child is instead a DocumentType node, print's DOCUMENT_TYPE_NODE case
        // writes the DOCTYPE; both use the same DTDFile path.
        if (nodeType == Node.ELEMENT_NODE)
            this.WRITER.println("<!DOCTYPE " + ((Element)nodeHead).getTagName() + " SYSTEM \"" + this.DTDFile + "\">");

        print( myDoc, 0 );
	}

    public void setEncoding(String enc) {
        this.PRINTWRITER_ENCODING = enc;
    }

    public void setCanonical(boolean can) {
        this.canonical = can;
    }

    /**
     * Copies the attributes into an array in the map's own order; a null map gives an empty array.
     */
    private Attr[] sortAttributes(NamedNodeMap attrs) {
        int len = (attrs != null) ? attrs.getLength() : 0;

        Attr array[] = new Attr[len];

        for (int i = 0; i < len; i++ )
            array[i] = (Attr)attrs.item(i);

        return array;
    }

    /**
     * depth is the number of leading tabs. An element with children gets its start tag on its own
     * line, its children at depth+1, and its end tag written after the switch.
     */
    private void print(Node node, int depth) throws Exception {
        if ( node == null )
            return;

        int type = node.getNodeType();
        boolean __HAS_CHILD__ = false;

        switch (type) {
        case Node.DOCUMENT_NODE:
            {
                NodeList children  = node.getChildNodes();

                // Top-level children stay at the caller's depth, which is 0 from outResult.
                for (int iChild = 0; iChild < children.getLength(); iChild++)
                    print( children.item(iChild) , depth );

                break;                
            }

        case Node.PROCESSING_INSTRUCTION_NODE:
            {
                for ( int i = 0; i < depth; i++ )
                    this.WRITER.print( __TAB );

                this.WRITER.print( __PROCESSING_INSTRUCTION_NODE_OPEN );
                this.WRITER.print( node.getNodeName() );

                String data = node.getNodeValue();
                if (data != null && data.length() > 0 ) {
                    this.WRITER.print( __BLANK );
                    this.WRITER.print( data );
                }
                this.WRITER.println( __PROCESSING_INSTRUCTION_NODE_CLOSE );

                break;
            }
        case Node.ELEMENT_NODE:
            {
                for ( int i = 0; i < depth; i++ )
                    this.WRITER.print( __TAB );

                this.WRITER.print( __TAG_OPEN );
                this.WRITER.print( node.getNodeName() );

                Attr attrs[] = sortAttributes( node.getAttributes() );

                for ( int i = 0; i < attrs.length; i++ ) {
                    Attr attr = attrs[i];
                    this.WRITER.print( __BLANK );
                    this.WRITER.print( attr.getNodeName()  );
                    this.WRITER.print( __ATTR_OPEN );
                    // Values are escaped, so a"b is written as a&quot;b.
                    this.WRITER.print( normalize( attr.getNodeValue() ) );
                    this.WRITER.print( __ATTR_CLOSE );
                }

                NodeList children = node.getChildNodes();

                if ( children != null ) {
                    int len = children.getLength();

                    if ( len > 0 ) {
                        __HAS_CHILD__ = true;
                        this.WRITER.println( __TAG_CLOSE );

                        for ( int i = 0; i < len; i++ )
                            print( children.item(i), depth+1 );

                    } else {
                        __HAS_CHILD__ = false;
                        // A childless element is written self-closed, for example <br/>, and
                        // __HAS_CHILD__ stays false so no end tag follows.
                        this.WRITER.println( __NO_CHILD_TAG_CLOSE );
                    }
                }

                break;
            }
        case Node.ENTITY_REFERENCE_NODE:
            {
                // In canonical mode the expansion's children replace the reference at depth+1;
                // otherwise &name; is written inline with no tabs or newline.
                if ( canonical ) {
                    NodeList children = node.getChildNodes();

                    if ( children != null ) {
                        int len = children.getLength();

                        for ( int i = 0; i< len; i++ )
                            print( children.item(i), depth+1 );
                    }
                } else {
                    this.WRITER.print( __N_PERCENT    );   //&
                    this.WRITER.print( node.getNodeName() );
                    this.WRITER.print( __SEMICOLON    );   //;
                }
                break;
            }

        case Node.CDATA_SECTION_NODE:
            {
                for ( int i = 0; i < depth; i++ )
                    this.WRITER.print( __TAB );

                if ( canonical ) {
                    // No newline follows canonical CDATA text, so whatever is printed next
                    // continues on the same line.
                    this.WRITER.print( normalize( node.getNodeValue() ) );
                } else {
                    this.WRITER.print( __CDATA_OPEN );
                    
                    if(log.isDebugEnabled())
                        log.debug(new StringBuilder("CDATA:").append(node.getNodeValue()).toString());

                    // CDATA content is written raw, without escaping.
                    this.WRITER.print( node.getNodeValue());
                    this.WRITER.println( __CDATA_CLOSE );
                }
                break;
            }
        case Node.TEXT_NODE:
            {
                String nodeValue = node.getNodeValue();
                // Whitespace-only text nodes are skipped because print supplies its own tabs and
                // newlines.
                if(nodeValue.trim().length() ==0)
                    break;

                for ( int i = 0; i < depth; i++ )
                    this.WRITER.print( __TAB );

                this.WRITER.println( normalize( nodeValue ) );
                break;
            }

        case Node.DOCUMENT_TYPE_NODE:
            {
                // Uses the DTD path passed to outResult, not the node's own system identifier.
                this.WRITER.println("<!DOCTYPE " + ((DocumentType)node).getName() + " SYSTEM \"" + this.DTDFile + "\">");
                break;
            }

        case Node.ENTITY_NODE:
            break;

        // Comments and entity declarations produce no output.
        case Node.COMMENT_NODE:
        default: break;
        }

        // The end tag gets the same indentation as the start tag.
        if ( type == Node.ELEMENT_NODE && __HAS_CHILD__ ) {
            for ( int i = 0; i < depth; i++ )
            this.WRITER.print( __TAB );

            this.WRITER.print( __END_TAG_OPEN );
            this.WRITER.print( node.getNodeName() );
            this.WRITER.println( __TAG_CLOSE );
        }

        // Output is flushed after every node, including each nested one.
        this.WRITER.flush();

    }   // print(Node)

    /**
     * Escapes <, >, & and " as entities and leaves backslashes unchanged; for example "a<b"
     * becomes "a&lt;b". A null input yields an empty string.
     */
    private synchronized String normalize(String s) {
        __INNER_WORK_BUFFER.setLength( 0 );

        int len = (s != null) ? s.length() : 0;

        for ( int i = 0; i < len; i++ ) {
            char ch = s.charAt(i);

            switch ( ch ) {
                case '<': {
                    __INNER_WORK_BUFFER.append( "&lt;" );
                    break;
                }
                case '>': {
                    __INNER_WORK_BUFFER.append( "&gt;" );
                    break;
                }
                case '&': {
                    __INNER_WORK_BUFFER.append( "&amp;" );
                    break;
                }
                case '\\': {
                    __INNER_WORK_BUFFER.append( '\\' );
                    break;
                }
                case '"': {
                    __INNER_WORK_BUFFER.append( "&quot;" );
                    break;
                }
                // Canonical mode writes '\n' as &#10; and '\r' as &#13;; otherwise control falls
                // through to default and the character is copied as is.
                case '\n':
                case '\r': {
                    if ( this.canonical ) {
                        __INNER_WORK_BUFFER.append( "&#" );
                        __INNER_WORK_BUFFER.append( Integer.toString( ch ) );
                        __INNER_WORK_BUFFER.append( ';' );
                        break;
                    }   // not CANONICAL
                }
                default: {
                    __INNER_WORK_BUFFER.append( ch );
                }

            }   // switch
        }   // for

        // A new String is returned, so the shared buffer can be cleared on the next call.
        return __INNER_WORK_BUFFER.toString();

    }   // normalize(String):String

    private String getWriterEncoding() {
        return this.PRINTWRITER_ENCODING;
    }


}   // class XMLWriter
