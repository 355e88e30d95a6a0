/*
 * Builds a shipment holding a reference, a carrier and two items, prints it as XML, parses those
 * same bytes into a second tree, and then has the parsed tree write itself into two tables created
 * just before. Each table's rows are printed at the end, before the connection is closed.
 */
package JavaAPI;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Writes a small tree as XML, reads it back from those bytes, and persists it into an in-memory H2 database.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		XMLable root = new XMLable("shipment", XMLable.CONTAINER);
		root.addChild(root.makeSimpleElement("ref", "S-1"));
		root.addChild(root.makeSimpleElement("carrier", "ACME"));

		// Two passes give items with sku A-1 and qty 10, then sku A-2 and qty 20.
		for (int i = 1; i <= 2; i++)
		{
			XMLable item = new XMLable("item", XMLable.CONTAINER);
			item.addChild(item.makeSimpleElement("sku", "A-" + i));
			item.addChild(item.makeSimpleElement("qty", String.valueOf(i * 10)));
			root.addChild(item);
		}

		String xml = root.toString();
		System.out.print(xml);

		XMLable reader = new XMLable(new ByteArrayInputStream(xml.getBytes()));
		// The name of the first tag past the prologue is handed to readXMLChildCONTAINER, which
		// returns the parsed root.
		XMLable read = reader.readXMLChildCONTAINER(reader.getTagName(reader.readSkippingPrologueXMLToken()));

		Connection conn = DriverManager.getConnection("jdbc:h2:mem:example");
		Statement st = conn.createStatement();
		st.execute("CREATE TABLE shipment (ref VARCHAR(20), carrier VARCHAR(20))");
		st.execute("CREATE TABLE item (ref VARCHAR(20), sku VARCHAR(20), qty VARCHAR(20))");

		// The key "ref" names a reference column. The test for persist expects a parent's value
		// for such a key to be copied into its children's rows, so both item rows should carry
		// S-1.
		Map references = new HashMap();
		references.put("ref", null);
		Vector refs = new Vector();
		refs.add(references);
		read.persist(conn, refs);

		String[] queries = { "SELECT ref, carrier FROM shipment", "SELECT ref, sku, qty FROM item" };

		for (int q = 0; q < queries.length; q++)
		{
			System.out.println(queries[q]);
			ResultSet rs = st.executeQuery(queries[q]);

			while (rs.next())
			{
				StringBuffer row = new StringBuffer();

				// The first column is prefixed by two spaces and every later column by " | ".
				for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
					row.append((c > 1 ? " | " : "  ") + rs.getString(c));

				System.out.println(row);
			}
		}

		conn.close();
	}
}
