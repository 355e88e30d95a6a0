/*
 * Models an XML element tree whose nodes are containers with children, text (PCDATA) or empty
 * elements, and writes it as indented XML by recursing through the children; a node with no parent
 * also writes the XML declaration first. The same class tokenizes an InputStream: readXMLToken
 * grows a byte buffer until one of five prefix regexes matches, then cuts that token off the front
 * of the buffer. readXMLChild turns tokens into nodes, recursing into container start tags until
 * the matching close tag. A parsed tree can be stored over JDBC, one INSERT per element whose
 * simple children become columns, with a shared reference map passing values down to nested
 * elements.
 */
package JavaAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * The XMLable class can be used to represent an XML element (and its potential nested elements),
 * and to de-serialize an XML element from a stream.
 *
 * To represent an XML element, you can construct with either a PCDATA section, or a CONTAINER element with
 * nested children.  The XML output comes from a recursive descent of constructed structure.
 *
 * To de-serialize an XML element from a stream (created with the public XMLable(InputStream input)
 * constructor), you must call {@link #readSkippingPrologueXMLToken()} to get
 * the top element, then repetitively call the {@link #readXMLChild(String)} until it returns null.
 */
public class XMLable
{
	/**
	 * Node kinds held in type; foundToken also returns them, where CONTAINER stands for both start
	 * and end tags.
	 */
	static final int CONTAINER = 0;
	static final int PCDATA = 1;
	static final int EMPTY = 2;

	/**
	 * Number of bytes requested from the stream per read while looking for the next token.
	 */
	static final int INPUT_BUFFER_SIZE = 1024;

	private static PatternCompiler compiler = new Perl5Compiler();
	/**
	 * An optional run of whitespace, then "<?", a name, any text and "?>", such as an XML
	 * declaration.
	 */
	private static String PROLOGUE = "\\s*<\\?\\s*[^\\s\\?]+\\s*.*?\\s*\\?>";
	/**
	 * Tag names exclude whitespace, '/' and '>', so a tag with attributes matches none of the tag
	 * patterns.
	 */
	private static String START_ELEMENT = "\\s*<([^\\s/>]+)>";
	private static String END_ELEMENT = "\\s*</([^\\s>]+)>";
	private static String EMPTY_ELEMENT = "\\s*<([^\\s/>]+)/>";
	/**
	 * Text must start with a character other than whitespace or '<', and the following '<' must
	 * already be buffered; group 1 excludes that '<', so it stays in the buffer for the next
	 * token.
	 */
	private static String PCDATA_PATTERN = "(\\s*[^<\\s][^<]*\\s*)<";
	private static Pattern prologuePattern;
	private static Pattern startPattern;
	private static Pattern endPattern;
	private static Pattern emptyPattern;
	private static Pattern pcdataPattern;

	/**
	 * If compilation fails, only a message is printed and the affected patterns stay null.
	 */
	static
	{
		try
		{
			prologuePattern = compiler.compile(PROLOGUE);
			startPattern = compiler.compile(START_ELEMENT);
			endPattern = compiler.compile(END_ELEMENT);
			emptyPattern = compiler.compile(EMPTY_ELEMENT);
			pcdataPattern = compiler.compile(PCDATA_PATTERN);
		}
		catch (MalformedPatternException e)
		{
			System.err.println("Could not compile static expression: " + e.getMessage());
		}
	}

	/**
	 * Static, so the setters change the output of every instance.
	 */
	private static String newLineChar = "\n";
	private static String indentChar = "  ";

	protected String pcdata = null;
	protected String element = null;
	private XMLable parent = null;
	protected Vector children = null;
	/**
	 * Stays -1 until one of the init methods has run.
	 */
	protected int type = -1;

	private InputStream input = null;
	/**
	 * Holds bytes read from input that are not yet consumed as tokens; only the stream constructor
	 * sets it.
	 */
	private ByteArrayOutputStream bout = null;

	XMLable()
	{
		// empty
	}

	XMLable(String data, int elementType)
	{
		switch (elementType)
		{
			case CONTAINER:
				initElement(data);
				break;
			case PCDATA:
				initPcData(data);
				break;
			case EMPTY:
				initEmpty(data);
				break;
			default:
				// An unknown kind leaves type at -1, so doXml writes nothing for this node.
				System.err.println("Invalid XMLable type!");
		}
	}

	public XMLable(InputStream source)
	{
		input = source;
		bout = new ByteArrayOutputStream();
	}

	/**
	 * The copy shares the same children Vector as the source, and its parent stays null.
	 */
	XMLable(XMLable copy)
	{
		type = copy.type;

		switch (type)
		{
			case CONTAINER:
				children = copy.children;
				// falls through: containers also carry an element name
			case EMPTY:
				element = copy.element;
				break;
			case PCDATA:
				pcdata = copy.pcdata;
				break;
		}
	}

	protected void initElement(String element)
	{
		type = CONTAINER;
		this.element = element;
		children = new Vector();
	}

	protected void initPcData(String pcdata)
	{
		type = PCDATA;
		this.pcdata = pcdata;
	}

	protected void initEmpty(String element)
	{
		type = EMPTY;
		this.element = element;
	}

	protected boolean isStartTag(String token)
	{
		// matches requires the whole token to match, though leading whitespace is allowed by the
		// pattern.
		return new Perl5Matcher().matches(token, startPattern);
	}

	public int getElementType()
	{
		return type;
	}

	/**
	 * Returns group 1 of the first of the start, end or empty patterns that matches the whole
	 * token, or null if none does.
	 */
	protected String getTagName(String token)
	{
		PatternMatcher matcher = new Perl5Matcher();

		if (matcher.matches(token, startPattern) ||
			matcher.matches(token, endPattern) ||
			matcher.matches(token, emptyPattern) )
		{
			MatchResult result = matcher.getMatch();
			return result.group(1);
		}

		return null;
	}

	public static String getIndentChar()
	{
		return indentChar;
	}

	public static String getNewLineChar()
	{
		return newLineChar;
	}

	public static void setIndentChar(String indentChar)
	{
		XMLable.indentChar = indentChar;
	}

	public static void setNewLineChar(String newLineChar)
	{
		XMLable.newLineChar = newLineChar;
	}

	public void doXml(OutputStream writeTo) throws IOException
	{
		doXml(writeTo, 0);
	}

	/**
	 * The indent is indentChar repeated tabLevel times; children are written at tabLevel + 1, and
	 * text nodes get neither indent nor newline.
	 */
	public void doXml(OutputStream writeTo, int tabLevel) throws IOException
	{
		String tabs = "";
		String endTabs = "";

		if (parent == null )
		{
			writeTo.write(("<?xml version=\"1.0\"?>" + getNewLineChar()).getBytes());
		}

		StringBuffer tabsB = new StringBuffer();

		for (int i = 0; i < tabLevel; i++)
		{
			tabsB.append(getIndentChar());
		}

		tabs = tabsB.toString();
		endTabs = tabs;

		String newLine = "";

		switch (type)
		{
			case CONTAINER:
				// A container holding just one text node goes on one line: with indent "  " at
				// tabLevel 1, <a> holding "x" becomes "  <a>x</a>" plus a newline.
				if (children.size() == 1 && getChild(0).getElementType() == PCDATA)
				{
					newLine = "";
					endTabs = "";
				}
				else
				{
					newLine = getNewLineChar();
				}

				writeTo.write((tabs + "<" + element + ">" + newLine).getBytes());

				for (int i = 0; i < children.size(); i++)
				{
					XMLable child = (XMLable) children.elementAt(i);
					child.doXml(writeTo, tabLevel + 1);
				}

				writeTo.write((endTabs + "</" + element + ">" + getNewLineChar()).getBytes());
				break;

			case PCDATA:
				writeTo.write(pcdata.getBytes());
				break;

			case EMPTY:
				writeTo.write((tabs + "<" + element + "/>" + getNewLineChar()).getBytes());
		}
	}

	protected void setParent(XMLable parent)
	{
		this.parent = parent;
	}

	protected void addChild(XMLable child)
	{
		// Setting the parent keeps the child from writing its own XML declaration in doXml.
		child.setParent(this);
		children.addElement(child);
	}

	protected boolean removeChild(XMLable child)
	{
		child.setParent(null);
		return children.remove(child);
	}

	protected void addChildren(XMLable[] children)
	{
		for (int i = 0; i < children.length; i++)
			addChild(children[i]);
	}

	protected XMLable getChild(int id)
	{
		return (XMLable) children.elementAt(id);
	}

	protected XMLable[] getChildren()
	{
		XMLable[] ret = new XMLable[children.size()];

		ret = (XMLable[]) children.toArray(ret);

		return ret;
	}

	protected XMLable getParent()
	{
		return parent;
	}

	protected XMLable makeSimpleElement(String elementName, String data)
	{
		XMLable dataOnly = new XMLable(data, PCDATA);
		XMLable newEl = new XMLable(elementName, CONTAINER);

		newEl.addChild(dataOnly);

		return newEl;
	}

	protected String getSimpleElementData()
	{
		// Assumes child 0 is a text node, as makeSimpleElement and readXMLChildren build it.
		return getChild(0).pcdata;
	}

	protected void setSimpleElementData(String data)
	{
		getChild(0).pcdata = data;
	}

	protected String getElementName()
	{
		return element;
	}

	protected String readXMLToken() throws XMLableException
	{
		try
		{
			String token = null;
			// Tokens left in the buffer by an earlier read are tried before any more bytes are
			// read.
			String bufferString = bout.toString();
			int tokenType = -1;
			PatternMatcher matcher = new Perl5Matcher();

			tokenType = foundToken(bufferString, matcher);

			if (tokenType == -1)
			{

				int actual = 0;

				byte[] buf = new byte[INPUT_BUFFER_SIZE];

				actual = input.read(buf, 0, INPUT_BUFFER_SIZE);

				// A read of -1 marks end of stream; if no token was found by then, an empty string
				// is returned.
				while (actual != -1)
				{
					bout.write(buf, 0, actual);

					tokenType = foundToken(bout.toString(), matcher);

					if (tokenType != -1)
						break;

					actual = input.read(buf, 0, INPUT_BUFFER_SIZE);
				}
			}

			// For PCDATA the token is group 1 only; for the other kinds it is the whole prefix
			// match, leading whitespace included.
			MatchResult m = matcher.getMatch();

			if (tokenType != -1)
			{
				if (tokenType == PCDATA)
					token = m.group(1);
				else
					token = m.toString();

				// The match starts at offset 0 of the buffer, so its byte length is exactly how
				// much to drop; for "  <a>text</a>" the token is "  <a>" and "text</a>" stays.
				int tokenSize = token.getBytes().length;

				byte[] withToken = bout.toByteArray();
				int withTokenSize = withToken.length;

				// keep only what follows the consumed token
				bout.reset();
				bout.write(withToken, tokenSize, withTokenSize - tokenSize);
			}

			if (token == null)
				token = "";

			return token;
		}
		catch (IOException ioe)
		{
			throw new XMLableException(ioe.getMessage());
		}
	}

	/**
	 * The patterns are tried in this order and the first prefix match wins; the matcher keeps that
	 * match for the caller.
	 */
	private int foundToken(String bufferString, PatternMatcher matcher)
	{
		int tokenType = -1;

		if (matcher.matchesPrefix(bufferString, startPattern) ||
			matcher.matchesPrefix(bufferString, endPattern))
		{
			tokenType = CONTAINER;
		}
		else if (matcher.matchesPrefix(bufferString, emptyPattern))
		{
			tokenType = EMPTY;
		}
		else if (matcher.matchesPrefix(bufferString, prologuePattern))
		{
			// Marks a prologue, which is no node kind, so readXMLToken returns the whole match.
			tokenType = 1000;
		}
		else if (matcher.matchesPrefix(bufferString, pcdataPattern))
		{
			tokenType = PCDATA;
		}

		return tokenType;
	}

	protected String readSkippingPrologueXMLToken() throws XMLableException
	{
		String token = readXMLToken();
		PatternMatcher matcher = new Perl5Matcher();

		while (token != null &&
			matcher.matches(token, prologuePattern))
		{
			token = readXMLToken();
		}

		return token;
	}

	protected XMLable readXMLChild(String ofParent) throws XMLableException
	{
		// Trimming lets close tags compare equal and gives text nodes their content without
		// surrounding whitespace.
		String token = readXMLToken().trim();

		if (token.equals("</" + ofParent + ">"))
		{
			return null;
		}
		else if (token.length() == 0)
		{
			// An empty token means the stream ended without a further token, which also ends the
			// child list.
			return null;
		}
		else
		{
			PatternMatcher matcher = new Perl5Matcher();

			if (matcher.matches(token, startPattern))
				return readXMLChildCONTAINER(matcher.getMatch().group(1));
			else if (matcher.matches(token, emptyPattern))
				return readXMLChildEMPTY(matcher.getMatch().group(1));
			else
				return new XMLable(token, PCDATA);
		}
	}

	protected XMLable[] readXMLChildren(String ofParent) throws XMLableException
	{
		XMLable child = null;
		Vector children = new Vector();

		for (child = readXMLChild(ofParent); child != null; child = readXMLChild(ofParent))
		{
			children.add(child);
		}

		// An element with nothing inside, such as "<a></a>", gets one empty text node, so it can
		// be read back as a simple element holding "".
		if (children.size() == 0)
			children.add(new XMLable("", PCDATA));

		XMLable[] ret = new XMLable[children.size()];

		ret = (XMLable[]) children.toArray(ret);

		return ret;
	}

	protected XMLable readXMLChildCONTAINER(String elementName) throws XMLableException
	{
		XMLable ret = new XMLable(elementName, CONTAINER);

		ret.addChildren(readXMLChildren(elementName));

		return ret;
	}

	protected XMLable readXMLChildEMPTY(String elementName)
	{
		XMLable ret = new XMLable(elementName, EMPTY);

		return ret;
	}

	/**
	 * Inserts this element's simple children as one row into the table named after the element,
	 * then persists the nested elements recursively.
	 */
	public boolean persist(Connection conn, Vector refs) throws SQLException
	{
		String elementName = getElementName();

		XMLable[] unmodded = executeInsert(conn, elementName, refs, getChildren());

		if (unmodded == null)
			return false;

		for(int i = 0; i < unmodded.length; i++)
		{
			if (!unmodded[i].persist(conn, refs))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * The first map in refs supplies starting column values, and each child that is empty or has a
	 * text first child adds a column named after it; other children are returned for recursive
	 * persisting.
	 */
	private XMLable[] executeInsert(Connection conn, String elementName,
		Vector refs, XMLable[] children) throws SQLException
	{
		Map references = (Map) refs.get(0);
		StringBuffer sql = new StringBuffer("INSERT INTO " + checkIdentifier(conn, elementName) + "\n");

		Map colsData = new HashMap();
		Vector unmodded = new Vector();

		Iterator it = references.keySet().iterator();

		while (it.hasNext())
		{
			String key = (String) it.next();
			colsData.put(key, (String) references.get(key));
		}

		for(int i = 0; i < children.length; i++)
		{
			// An empty child is stored as "" and a simple element as its text; a child of the same
			// name as a reference key overrides that key's value.
			if (children[i].getElementType() == EMPTY || children[i].getChild(0).getElementType() == PCDATA)
			{
				colsData.put(children[i].getElementName(),
					children[i].getElementType() == EMPTY ? "" : children[i].getSimpleElementData());
			}
			else
			{
				unmodded.add(children[i]);
			}
		}

		// an element with no column to store has no row: only its nested elements are persisted
		if (colsData.isEmpty())
			return (XMLable[]) unmodded.toArray(new XMLable[unmodded.size()]);

		// Column names and placeholder values both come from the same unchanged HashMap, so their
		// iteration orders match.
		it = colsData.keySet().iterator();
		sql.append("\t\t(" + checkIdentifier(conn, (String) it.next()));

		while(it.hasNext())
		{
			String key = (String) it.next();
			sql.append("," + checkIdentifier(conn, key));
		}

		sql.append(")\n\tVALUES\n\t(?");

		// Starts at 1 because the first "?" is already appended, giving one placeholder per
		// column.
		for(int i = 1; i < colsData.values().size(); i++)
		{
			sql.append(",?");
		}

		sql.append(")");

		PreparedStatement ins = conn.prepareStatement(sql.toString());

		try
		{
			it = colsData.values().iterator();

			for (int i = 0; it.hasNext(); i++)
			{
				ins.setObject(i + 1, it.next());
			}

			if (ins.executeUpdate() == 0)
			{
				return null;
			}
		}
		finally
		{
			ins.close();
		}

		// Writes this row's values back into the shared reference map for keys it already holds,
		// so nested elements and later siblings insert with them.
		if (refs.size() > 0)
		{
			Map newReferences = (Map) refs.get(0);
			Iterator keys = newReferences.keySet().iterator();

			while (keys.hasNext())
			{
				String key = (String) keys.next();
				newReferences.put(key, colsData.get(key));
			}
		}

		XMLable[] ret = new XMLable[unmodded.size()];

		ret = (XMLable[]) unmodded.toArray(ret);

		return ret;
	}

	/**
	 * Accepts only letters, digits, '_', '.' and the driver's extra name characters, so
	 * "order-items" is rejected unless '-' is among them; null or empty names are rejected too.
	 */
	private static String checkIdentifier(Connection conn, String name) throws SQLException
	{
		if (name == null || name.length() == 0)
			throw new SQLException("Invalid SQL identifier: " + name);

		String extra = conn.getMetaData().getExtraNameCharacters();

		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);

			if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' &&
				(extra == null || extra.indexOf(c) < 0))
			{
				throw new SQLException("Invalid SQL identifier: " + name);
			}
		}

		return name;
	}

	public String toString()
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		try
		{
			doXml(output);
		}
		catch (IOException ioe)
		{
			// Show nothing.
			return null;
		}

		return output.toString();
	}
}
