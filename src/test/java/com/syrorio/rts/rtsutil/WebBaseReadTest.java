/*
 * Starts a SchemaServer, loads a WebBase from its metadata URL and checks what it reads back:
 * tables, view and read-only flags, field types and attributes, keys, a foreign-key relationship,
 * profile settings and a copy. One test walks these in turn, so a failure skips the later checks.
 */
package com.syrorio.rts.rtsutil;

import static org.junit.Assert.*;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;

public class WebBaseReadTest
{
  /**
   * JUnit applies the rule around each test; host() runs before the URL is built, which takes its
   * host part from hostName().
   */
  @Rule
  public SchemaServer m_server = new SchemaServer();

  @Test
  public void readsTablesFieldsKeysRelationshipsAndProfile() throws Exception
  {
    m_server.host();
    WebBase wb = WebBase.fromURL(new URL("http://" + m_server.hostName() + "/sales/SilverStream/Meta/Forms/"));
    assertEquals("sales", wb.getName());

    List<String> tables = new ArrayList<>();
    for (Enumeration e = wb.getTables(); e.hasMoreElements(); )
      tables.add(((Table)e.nextElement()).getName());
    assertEquals(List.of("BIG_ORDERS", "CUSTOMER", "ORDERS"), tables);
    assertTrue(wb.getTable("BIG_ORDERS").isDatabaseView());
    assertTrue(wb.getTable("BIG_ORDERS").isReadOnly());

    Table customer = wb.getTable("CUSTOMER");
    assertEquals(3, customer.getFieldCount());
    Field id = customer.getField("ID");
    Field name = customer.getField("NAME");
    assertEquals('i', id.getJavaType());
    assertEquals('S', name.getJavaType());
    assertEquals(Integer.valueOf(40), name.getWidth());
    assertEquals("Customer", name.getLabel());
    assertEquals("'anon'", name.getDefaultValueExpression());
    assertTrue(id.isRequired());
    assertTrue(id.isKey());
    assertFalse(name.isInKey());
    assertArrayEquals(new Field[] { id }, customer.getKey());
    assertEquals('N', wb.getTable("ORDERS").getField("TOTAL").getJavaType());
    assertTrue(wb.getTable("ORDERS").hasAutoIncField());
    assertTrue(wb.getTable("ORDERS").getField("ORDER_ID").isKey());

    // Looked up from CUSTOMER, the relationship runs from ORDERS (table 1) to CUSTOMER (table 2);
    // assertSame shows both ends are the same Table and Field objects the WebBase handed out
    // earlier.
    Relationship fk = customer.getRelationship("ORDERS_CUSTOMER");
    assertFalse(fk.isSoft());
    assertSame(wb.getTable("ORDERS"), fk.getTable1());
    assertSame(customer, fk.getTable2());
    assertSame(id, fk.getFields2()[0]);
    assertEquals(Relationship.TYPE_MANY_ONE, fk.getType());
    assertEquals(2, fk.getDeleteRule());
    assertEquals(1, fk.getUpdateRule());
    assertEquals(1, fk.getJoinType());

    assertEquals(30, wb.getProfileValue("RESTRICTIONS", "MaxColumnLength"));
    assertTrue(wb.getUpperIdentifiers());
    assertFalse(wb.getLowerIdentifiers());
    boolean[] delete = wb.getDeleteConstraints();
    assertTrue(delete[0] && delete[1] && delete[2] && !delete[3]);
    assertFalse(wb.getUpdateConstraints()[2]);

    // A WebBase built from the same URL and host receives the metadata through copyInto;
    // CUSTOMER's three fields in the copy show that it came across.
    WebBase copy = new WebBase(wb.getURL(), wb.getHost());
    wb.copyInto(copy);
    assertEquals(3, copy.getTable("CUSTOMER").getFieldCount());
  }
}
