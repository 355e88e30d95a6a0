/*
 * Checks that XMLable trees are written with a prologue and indentation, and read back past the
 * prologue, across buffer boundaries and from cut-off input. It also checks that parsed trees are
 * persisted as rows through JDBC into in-memory H2 databases. The read and rows helpers are shared
 * by the tests. writesWithSetIndentAndNewLine changes static formatting settings and restores the
 * two-space indent and "\n" in finally, because the other tests expect those defaults.
 */
package JavaAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

public class XMLableTest
{
	/**
	 * The tag name of the first token past any prologue is passed to readXMLChildCONTAINER, which
	 * returns the root with its children.
	 */
	private static XMLable read(String document) throws XMLableException
	{
		XMLable reader = new XMLable(new ByteArrayInputStream(document.getBytes()));
		return reader.readXMLChildCONTAINER(reader.getTagName(reader.readSkippingPrologueXMLToken()));
	}

	/**
	 * Columns are joined by commas and each row ends with ';', so the rows (7, A-1) and (7, B-2)
	 * give "7,A-1;7,B-2;".
	 */
	private static String rows(Statement st, String query) throws SQLException
	{
		StringBuffer ret = new StringBuffer();
		ResultSet rs = st.executeQuery(query);

		while (rs.next())
		{
			for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
				ret.append(rs.getString(c) + (c < rs.getMetaData().getColumnCount() ? "," : ";"));
		}

		return ret.toString();
	}

	@Test
	public void writesTreeWithPrologueOnRootAndIndentation()
	{
		XMLable root = new XMLable("order", XMLable.CONTAINER);
		XMLable line = new XMLable("line", XMLable.CONTAINER);
		root.addChild(root.makeSimpleElement("id", "7"));
		line.addChild(line.makeSimpleElement("sku", "A-1"));
		line.addChild(new XMLable("gift", XMLable.EMPTY));
		root.addChild(line);

		// The prologue appears only once before the root, each depth adds two spaces, and an EMPTY
		// element is written as a self-closing tag.
		assertEquals("<?xml version=\"1.0\"?>\n<order>\n  <id>7</id>\n  <line>\n    <sku>A-1</sku>\n    <gift/>\n"
			+ "  </line>\n</order>\n", root.toString());
	}

	@Test
	public void writesWithSetIndentAndNewLine()
	{
		XMLable root = new XMLable("shipment", XMLable.CONTAINER);
		XMLable item = new XMLable("item", XMLable.CONTAINER);
		root.addChild(root.makeSimpleElement("ref", "S-1"));
		item.addChild(new XMLable("urgent", XMLable.EMPTY));
		root.addChild(item);
		// These setters are static, so they change the output of every later toString until they
		// are reset.
		XMLable.setIndentChar("\t");
		XMLable.setNewLineChar("\r\n");

		try
		{
			assertEquals("<?xml version=\"1.0\"?>\r\n<shipment>\r\n\t<ref>S-1</ref>\r\n\t<item>\r\n\t\t<urgent/>\r\n"
				+ "\t</item>\r\n</shipment>\r\n", root.toString());
		}
		finally
		{
			XMLable.setIndentChar("  ");
			XMLable.setNewLineChar("\n");
		}
	}

	@Test
	public void readsTreeSkippingPrologue() throws Exception
	{
		// Whitespace between tags is dropped, while the explicit pair around note stays a pair
		// rather than becoming self-closing.
		XMLable root = read("<?xml version=\"1.0\"?>\n<order><id>7</id>\n<line> <sku>A-1</sku><gift/><note></note></line></order>");

		assertEquals("<?xml version=\"1.0\"?>\n<order>\n  <id>7</id>\n  <line>\n    <sku>A-1</sku>\n    <gift/>\n"
			+ "    <note></note>\n  </line>\n</order>\n", root.toString());
	}

	@Test
	public void readsDocumentOverOneBufferAtAnyShift() throws Exception
	{
		// The title text shrinks by one character per pass, from "Txxxxxxxxxxxxxxx" at shift 0
		// down to "T" at shift 15. This moves every later tag boundary to a different byte offset.
		for (int shift = 0; shift < 16; shift++)
		{
			XMLable root = new XMLable("report", XMLable.CONTAINER);
			root.addChild(root.makeSimpleElement("title", "T" + "xxxxxxxxxxxxxxx".substring(shift)));

			for (int i = 0; i < 50; i++)
			{
				XMLable part = new XMLable("part", XMLable.CONTAINER);
				part.addChild(part.makeSimpleElement("no", String.valueOf(i)));
				root.addChild(part);
			}

			XMLable back = read(root.toString());
			assertEquals("shift " + shift, root.toString(), back.toString());
			// 51 counts the title plus the 50 parts. Index 0 is the title, so indices 1 to 50
			// address the parts.
			assertEquals("shift " + shift, 51, back.getChildren().length);

			for (int i = 1; i <= 50; i++)
				assertEquals("shift " + shift, 1, back.getChild(i).getChildren().length);
		}
	}

	/**
	 * The timeout makes a read that never returns fail instead of hanging the build.
	 */
	@Test(timeout = 5000)
	public void readsTruncatedDocumentUpToItsEnd() throws Exception
	{
		assertEquals("<?xml version=\"1.0\"?>\n<a>\n  <b>1</b>\n</a>\n", read("<a><b>1</b>").toString());
	}

	@Test
	public void persistsRowsCarryingReferencesAndRefusesInvalidNames() throws Exception
	{
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:");
		Statement st = conn.createStatement();
		st.execute("CREATE TABLE orders (id VARCHAR(10), customer VARCHAR(10))");
		st.execute("CREATE TABLE line (id VARCHAR(10), sku VARCHAR(10))");
		Map references = new HashMap();
		// With "id" as a reference key, the expected rows show the order's id 7 copied into each
		// line row, although the line elements carry no id.
		references.put("id", null);
		Vector refs = new Vector();
		refs.add(references);

		assertTrue(read("<orders><id>7</id><customer>Ann</customer><line><sku>A-1</sku></line>"
			+ "<line><sku>B-2</sku></line></orders>").persist(conn, refs));
		assertEquals("7,Ann;", rows(st, "SELECT id, customer FROM orders"));
		assertEquals("7,A-1;7,B-2;", rows(st, "SELECT id, sku FROM line ORDER BY sku"));

		try
		{
			// The table name is taken from the tag, and the hyphen is expected to make persist
			// throw an SQLException naming an invalid SQL identifier.
			read("<order-line><sku>C-3</sku></order-line>").persist(conn, refs);
			fail("order-line is no SQL identifier");
		}
		catch (SQLException e)
		{
			assertTrue(e.getMessage().contains("Invalid SQL identifier"));
		}

		// no reference columns: the wrapper has no column to insert, its empty child is an empty column
		final Vector prepared = new Vector();
		// The proxy forwards every call to the real connection and records each PreparedStatement
		// it returns, so the test can count them afterwards.
		Connection watched = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { Connection.class }, (proxy, method, args) ->
			{
				Object ret = method.invoke(conn, args);
				if (ret instanceof PreparedStatement)
					prepared.add(ret);
				return ret;
			});
		st.execute("CREATE TABLE item (sku VARCHAR(10), gift VARCHAR(10))");
		refs.set(0, new HashMap());

		assertTrue(read("<batch><item><sku>Z-9</sku><gift/></item></batch>").persist(watched, refs));
		assertEquals("Z-9,;", rows(st, "SELECT sku, gift FROM item"));
		// Only the item insert is prepared, and persist must have closed it.
		assertEquals(1, prepared.size());
		assertTrue(((PreparedStatement) prepared.get(0)).isClosed());

		conn.close();
	}
}
