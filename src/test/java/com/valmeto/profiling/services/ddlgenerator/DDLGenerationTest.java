/*
 * Checks that DDLGenerator turns profileable records into a create script and a drop script for
 * each database type, by comparing the written files with expected text. Each test builds records
 * with the static helpers at the bottom, or reads one from a catalogue table. It then calls
 * generator(), which makes two fresh temporary files and stores them in createScript and
 * dropScript. Next it calls addSources and then generateDDL, and reads the files back.
 * read(createScript) is meaningful only after generator() has set the field for the current run.
 */
package com.valmeto.profiling.services.ddlgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valmeto.adapters.typesystem.relational.OracleTypeSystem;
import com.valmeto.metadata.profile.Key;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.Relationship;
import com.valmeto.metadata.profile.RelationshipType;
import com.valmeto.metadata.relational.connectinfo.ODBCNativeConnectInfo;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;
import com.valmeto.profiling.services.apiimpl.ProfileModelSourceDetail;
import com.valmeto.profiling.services.apiimpl.ProfileableRecordCreationUtil;
import com.valmeto.profiling.services.apiimpl.Warehouse;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DDLGenerationTest {

	/**
	 * The expected scripts are built with the platform line separator, so these tests expect the
	 * generator to end its lines with it.
	 */
	private static final String N = System.getProperty("line.separator");
	/**
	 * A 145-character name: "LINE", a double quote, then 140 'X' characters (the zero chars of new
	 * char[140] are replaced by 'X'). It is longer than any limit in the types table below.
	 */
	private static final String LONG_NAME = "LINE\"" + new String(new char[140]).replace('\0', 'X');

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Both fields are overwritten by every generator() call, so they always point at the files of
	 * the most recent generator.
	 */
	private File createScript;
	private File dropScript;

	@Test
	public void generatesCreateAndDropScriptsForEachDatabase() throws Exception {
		// Each row gives the DBType name, the expected decimal and string type names in that
		// database, and the identifier length that the long column name is expected to be cut to.
		String[][] types = { { "ORACLE", "NUMBER", "VARCHAR2", "30" }, { "DB2", "DECIMAL", "VARCHAR", "128" },
				{ "SQLSERVER", "decimal", "varchar", "128" } };
		for (String[] t : types) {
			// A fresh model and fresh files each round keep one database's output out of the next
			// one's comparison.
			ProfileableRecord[] records = orderModel();
			DDLGenerator<ProfileableRecord> generator = generator(DBType.valueOf(t[0]));
			generator.addSources(Arrays.asList(records));
			generator.generateDDL();

			// The quote in LONG_NAME is expected to become an underscore before truncation. For
			// ORACLE this gives "LINE_" followed by 25 X's, 30 characters in all; for DB2 and
			// SQLSERVER it gives 128 characters.
			String longName = ("LINE_" + LONG_NAME.substring(5)).substring(0, Integer.parseInt(t[3]));
			// ORDER_ID of ORDERS is built as nullable but is expected as NOT NULL because it is in
			// the primary key. The key lists REGION before ORDER_ID, in the key's field order. The
			// foreign key comes after both tables, under the parent relationship's name.
			String create = N + "CREATE TABLE \"ORDERS\"" + N + "(" + N
					+ " \"ORDER_ID\" " + t[1] + "(10,0) NOT NULL," + N
					+ " \"REGION\" " + t[2] + "(20) NOT NULL," + N
					+ " \"NOTE\" " + t[2] + "(200)" + N + ");" + N
					+ N + "ALTER TABLE \"ORDERS\" ADD CONSTRAINT \"ORDERS_PK\" PRIMARY KEY (\"REGION\", \"ORDER_ID\");" + N
					+ N + "CREATE TABLE \"LINES\"" + N + "(" + N
					+ " \"ORDER_ID\" " + t[1] + "(10,0) NOT NULL," + N
					+ " \"REGION\" " + t[2] + "(20) NOT NULL," + N
					+ " \"" + longName + "\" " + t[2] + "(200)" + N + ");" + N
					+ N + "ALTER TABLE \"LINES\" ADD CONSTRAINT \"FK_LINES_ORDERS\" FOREIGN KEY (\"REGION\", \"ORDER_ID\")"
					+ " REFERENCES \"ORDERS\" (\"REGION\", \"ORDER_ID\");" + N;
			// t[0] is the assertion message, so a failure names the database whose script
			// differed.
			assertEquals(t[0], create, read(createScript));
			// The foreign key is expected to be dropped before either table, and the tables in the
			// order they were added.
			assertEquals(t[0], N + "ALTER TABLE \"LINES\" DROP CONSTRAINT \"FK_LINES_ORDERS\";" + N
					+ N + "DROP TABLE \"ORDERS\";" + N + N + "DROP TABLE \"LINES\";" + N, read(dropScript));
		}
	}

	@Test
	public void tableReadFromTheCatalogueKeepsItsPrimaryKeyInKeyOrderAndAWideEnoughType() throws Exception {
		Warehouse warehouse = new Warehouse();
		try {
			Connection connection = warehouse.connect();
			// The key is declared as (item_no, region), the reverse of the column order, so the
			// test can tell key order from column order.
			connection.createStatement().execute("CREATE TABLE items (region VARCHAR(20), item_no BIGINT,"
					+ " CONSTRAINT items_pk PRIMARY KEY (item_no, region))");
			connection.close();
			ODBCNativeConnectInfo source = new ODBCNativeConnectInfo();
			// The catalogue read goes through warehouse.connection, not through the statement
			// connection closed above.
			source.setMetadataConnectivity(warehouse.connection);
			DDLGenerator<ProfileableRecord> generator = generator(DBType.DB2);
			generator.addSources(Collections.singletonList(
					ProfileableRecordCreationUtil.constructProfileableRecord(source, "public", "items")));
			generator.generateDDL();

			String create = read(createScript);
			// BIGINT read from the catalogue is expected to stay BIGINT in DB2 output, and to be
			// NOT NULL as a key column.
			assertTrue(create, create.contains(" \"item_no\" BIGINT NOT NULL"));
			assertTrue(create, create.contains("ADD CONSTRAINT \"items_pk\" PRIMARY KEY (\"item_no\", \"region\");"));
		} finally {
			// Runs even when an assertion fails, so the table created above does not outlive the
			// test.
			warehouse.drop();
		}
	}

	@Test
	public void cleanedNameThatClashesIsRenamedWithoutItsForbiddenCharacter() throws Exception {
		// Replacing the quote makes "X\"Y" and "A\"B" clash with "X_Y" and "A_B", which already
		// exist, so the cleaned names are expected to get a "_1" suffix.
		ProfileableRecord first = record("A_B", column("X_Y", "NUMBER", 5, 0, true), column("X\"Y", "NUMBER", 5, 0, true));
		ProfileableRecord second = record("A\"B", column("C", "NUMBER", 5, 0, true));
		DDLGenerator<ProfileableRecord> generator = generator(DBType.ORACLE);
		generator.addSources(Arrays.asList(first, second));
		generator.generateDDL();

		String create = read(createScript);
		assertTrue(create, create.contains("CREATE TABLE \"A_B_1\""));
		assertTrue(create, create.contains(" \"X_Y_1\" NUMBER(5,0)"));
		assertTrue(read(dropScript).contains("DROP TABLE \"A_B_1\";"));
	}

	@Test
	public void foreignKeyNamedLikeAPrimaryKeyGetsAGeneratedName() throws Exception {
		for (DBType type : DBType.values()) {
			ProfileableRecord[] records = orderModel();
			// Giving the foreign key the primary key's name, "ORDERS_PK", should make every
			// database type fall back to the generated name FK_1000000.
			records[0].getRelationships().get(0).setName("ORDERS_PK");
			DDLGenerator<ProfileableRecord> generator = generator(type);
			generator.addSources(Arrays.asList(records));
			generator.generateDDL();
			String create = read(createScript);
			assertTrue(create, create.contains("ALTER TABLE \"LINES\" ADD CONSTRAINT \"FK_1000000\" FOREIGN KEY"));
		}
	}

	@Test
	public void closedGeneratorAndUnknownParentTableAreRefused() throws Exception {
		ProfileableRecord[] records = orderModel();
		// LINES is never added, so the foreign key of ORDERS refers to a table that the script
		// does not create.
		DDLGenerator<ProfileableRecord> generator = generator(DBType.SQLSERVER);
		// Only the parent is added: its relationship points at a table that is not created.
		generator.addSources(Collections.singletonList(records[0]));
		try {
			generator.generateDDL();
			fail("a foreign key to a table that is not created");
		} catch (DDLGenerationException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("LINES"));
		}
		// After the failure, the drop script is expected to stay empty.
		assertEquals("", read(dropScript));
		// A generator that failed is expected to refuse a second generateDDL call.
		try {
			generator.generateDDL();
			fail("generateDDL on a closed generator");
		} catch (DDLGeneratorClosedException expected) {
		}
	}

	/**
	 * Each call makes two new empty files, which TemporaryFolder deletes after the test, and
	 * points the config at them for the given database type.
	 */
	private DDLGenerator<ProfileableRecord> generator(DBType type) throws Exception {
		createScript = folder.newFile();
		dropScript = folder.newFile();
		return new DDLGenerator<ProfileableRecord>(new DDLConfig(createScript.getPath(), dropScript.getPath(), type),
				new ProfileModelSourceDetail());
	}

	/**
	 * ORDERS with the key (REGION, ORDER_ID), and LINES whose (REGION, ORDER_ID) refer to it; a
	 * LINES column has a name with a quote that is longer than any database allows.
	 */
	private static ProfileableRecord[] orderModel() {
		ProfileableRecord orders = record("ORDERS", column("ORDER_ID", "NUMBER", 10, 0, true),
				column("REGION", "VARCHAR2", 20, 0, true), column("NOTE", "VARCHAR2", 200, 0, true));
		ProfileableRecord lines = record("LINES", column("ORDER_ID", "NUMBER", 10, 0, false),
				column("REGION", "VARCHAR2", 20, 0, false), column(LONG_NAME, "VARCHAR2", 200, 0, true));

		// The key's fields are name-only ProfileableField objects, so the generator has to match
		// them to columns by name.
		Key key = new Key();
		key.setName("ORDERS_PK");
		key.setPrimaryKey(true);
		key.getKeyFields().addAll(fields("REGION", "ORDER_ID"));
		orders.getKeys().add(key);

		// The two sides point at each other. The parent side carries the name, the referenced key
		// and the PK_FK type, while the child side carries the referencing fields of LINES.
		Relationship parentSide = new Relationship();
		Relationship childSide = new Relationship();
		parentSide.setName("FK_LINES_ORDERS");
		parentSide.setParent(true);
		parentSide.setKey(key);
		parentSide.setRelationshipType(RelationshipType.PK_FK);
		parentSide.setRelationship(childSide);
		childSide.setRelationship(parentSide);
		childSide.getKeyFields().addAll(fields("REGION", "ORDER_ID"));
		orders.getRelationships().add(parentSide);
		lines.getRelationships().add(childSide);
		return new ProfileableRecord[] { orders, lines };
	}

	/**
	 * The record and its table share the name, and the table is reached through a TableSourceSpec.
	 */
	private static ProfileableRecord record(String name, Column... columns) {
		RelationalRecord table = new RelationalRecord();
		table.setName(name);
		table.getColumns().addAll(Arrays.asList(columns));
		TableSourceSpec spec = new TableSourceSpec();
		spec.setSourceTable(table);
		ProfileableRecord record = new ProfileableRecord();
		record.setName(name);
		record.setSourceSpec(spec);
		return record;
	}

	private static Column column(String name, String oracleType, long precision, int scale, boolean nullable) {
		Column column = new Column();
		column.setName(name);
		// Every column takes its type from the Oracle type system, so the DB2 and SQL Server type
		// names expected above must come from the generator's mapping.
		column.setType(OracleTypeSystem.typesystem.getDataType(oracleType));
		column.setPrecision(precision);
		column.setScale(scale);
		column.setNullable(nullable);
		return column;
	}

	private static List<ProfileableField> fields(String... names) {
		ProfileableField[] fields = new ProfileableField[names.length];
		for (int i = 0; i < names.length; i++) {
			fields[i] = new ProfileableField();
			fields[i].setName(names[i]);
		}
		return Arrays.asList(fields);
	}

	/**
	 * Reads the whole file and decodes it with the platform default charset.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
	}
}
