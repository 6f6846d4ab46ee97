/*
 * Defines the SQLite schema of tb_movimenti_risto and the SQL and mapping helpers around it:
 * column-name constants, CREATE TABLE and CREATE INDEX statements, a copy script that rebuilds the
 * table from tmp1_tb_movimenti_risto, recursive queries over the riferimento parent links, and
 * conversions between a row and MovimentoRisto. Every helper names columns through the same
 * constants, so renaming a constant changes the schema, the inserts and the cursor reads together.
 * The column layout is written out separately in COLUMNS, createTableScript, updateTableScript,
 * insertScript, cv and cursor. Adding a column therefore means updating each of them, and the
 * positional ones must keep their placeholder order.
 */
package it.brasabex.mobipos_order.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos_order.models.MovimentoRisto;

import java.text.MessageFormat;

interface MovimentiRistoTable extends BaseColumns {

    String TABLE_NAME = "tb_movimenti_risto";
    String CL_TIPO = "tipo";
    String CL_ID_PRODOTTO = "id_prodotto";
    String CL_DESCRIZIONE_PRODOTTO = "desc_prodotto";
    String CL_DESCRIZIONE_PRODOTTO_ECR = "desc_prodotto_ecr";
    String CL_ID_IVA = "id_iva";
    /**
     * Stored as INTEGER; cv fills it from getIdColore and cursor reads it back with getInt.
     */
    String CL_COLORE = "colore";
    /**
     * Stored as TEXT; cv fills it from getFrazioneMix.
     */
    String CL_TAGLIA = "taglia";
    String CL_BARCODE = "barcode";
    String CL_SCONTO = "sconto";
    String CL_QTY = "qty";
    String CL_PREZZO = "prezzo";
    String CL_PREZZO_SCONTATO = "prezzo_scontato";
    String CL_TOTALE = "totale";
    String CL_ID_LISTINO = "id_listino";
    String CL_DATAINS = "datains";
    String CL_DATAVAR = "datavar";
    String CL_ID_CASSIERE = "id_cassiere";
    String CL_STAMPATO = "stampato";
    /**
     * Holds the _id of another row in this same table and is declared as a foreign key to it. It
     * is the only data column allowed to be NULL, and cv writes NULL when the model value is 0.
     * listIdByRif and listIdBySelect follow these links downwards.
     */
    String CL_RIFERIMENTO = "riferimento";
    String CL_INCONTO = "inconto";
    String CL_FIDELITY = "fidelity";
    String CL_NCONTO = "nconto";
    String CL_ID_TAVOLO = "id_tavolo";
    String CL_ID_SALA = "id_sala";
    String CL_NTURNO = "turno";
    String CL_TRASMESSO = "trasmesso";
    /**
     * cv always writes 0 here, whatever the model holds, and cursor still reads the stored value
     * back into the model.
     */
    String CL_REMOTE_ID = "remote_id";
    String CL_ID_SEZIONE_MENU = "id_sezione_menu";
    String CL_EXTRA_MENU = "extra_menu";
    String CL_DESC_COMANDA = "descrizione_comanda";

    /**
     * Lists _id plus all 30 data columns, but not in table order. descrizione_comanda comes sixth
     * here, while createTableScript declares it last, so code that binds by position must not rely
     * on this array's order.
     */
    String[] COLUMNS = {
            _ID,
            CL_TIPO,
            CL_ID_PRODOTTO,
            CL_DESCRIZIONE_PRODOTTO,
            CL_DESCRIZIONE_PRODOTTO_ECR,
            CL_DESC_COMANDA,
            CL_ID_IVA,
            CL_COLORE,
            CL_TAGLIA,
            CL_BARCODE,
            CL_SCONTO,
            CL_QTY,
            CL_PREZZO,
            CL_PREZZO_SCONTATO,
            CL_TOTALE,
            CL_ID_LISTINO,
            CL_DATAINS,
            CL_DATAVAR,
            CL_ID_CASSIERE,
            CL_STAMPATO,
            CL_RIFERIMENTO,
            CL_INCONTO,
            CL_FIDELITY,
            CL_NCONTO,
            CL_ID_TAVOLO,
            CL_ID_SALA,
            CL_NTURNO,
            CL_TRASMESSO,
            CL_REMOTE_ID,
            CL_ID_SEZIONE_MENU,
            CL_EXTRA_MENU
    };

    /**
     * Builds the CREATE TABLE statement with MessageFormat, where {n} is the n-th argument after
     * the pattern: {0} is the table name, {1} is _id, then the data columns follow in argument
     * order, ending with descrizione_comanda as {31}. The last clause makes {20} (riferimento) a
     * foreign key to {1} of the same table. MessageFormat treats an apostrophe in the pattern as
     * quoting, so a literal single quote added here must be written as two. Each new column needs
     * both a pattern line and an argument at the matching index.
     */
    static String createTableScript() {
//@formatter:off
        String createQuery = "CREATE TABLE {0} ("
                + "{1} INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "{2} TEXT NOT NULL,"
                + "{3} INTEGER NOT NULL, "
                + "{4} TEXT NOT NULL,"
                + "{5} TEXT NOT NULL,"
                + "{6} INTEGER NOT NULL,"
                + "{7} INTEGER NOT NULL,"
                + "{8} TEXT NOT NULL, "
                + "{9} TEXT NOT NULL,"
                + "{10} DOUBLE NOT NULL,"
                + "{11} DOUBLE NOT NULL,"
                + "{12} DOUBLE NOT NULL,"
                + "{13} DOUBLE NOT NULL, "
                + "{14} DOUBLE NOT NULL,"
                + "{15} INTEGER NOT NULL,"
                + "{16} TEXT NOT NULL,"
                + "{17} TEXT NOT NULL,"
                + "{18} INTEGER NOT NULL, "
                + "{19} INTEGER NOT NULL,"
                + "{20} INTEGER,"
                + "{21} INTEGER NOT NULL,"
                + "{22} TEXT NOT NULL,"
                + "{23} INTEGER NOT NULL, "
                + "{24} INTEGER NOT NULL,"
                + "{25} INTEGER NOT NULL,"
                + "{26} INTEGER NOT NULL,"
                + "{27} INTEGER NOT NULL,"
                + "{28} INTEGER NOT NULL, "
                + "{29} INTEGER NOT NULL,"
                + "{30} INTEGER NOT NULL,"
                + "{31} TEXT NOT NULL,"
                + "FOREIGN KEY ({20}) REFERENCES  {0}({1}));";
        return MessageFormat.format(
                createQuery,
                TABLE_NAME,
                _ID,
                CL_TIPO,
                CL_ID_PRODOTTO,
                CL_DESCRIZIONE_PRODOTTO,
                CL_DESCRIZIONE_PRODOTTO_ECR,
                CL_ID_IVA,
                CL_COLORE,
                CL_TAGLIA,
                CL_BARCODE,
                CL_SCONTO,
                CL_QTY,
                CL_PREZZO,
                CL_PREZZO_SCONTATO,
                CL_TOTALE,
                CL_ID_LISTINO,
                CL_DATAINS,
                CL_DATAVAR,
                CL_ID_CASSIERE,
                CL_STAMPATO,
                CL_RIFERIMENTO,
                CL_INCONTO,
                CL_FIDELITY,
                CL_NCONTO,
                CL_ID_TAVOLO,
                CL_ID_SALA,
                CL_NTURNO,
                CL_TRASMESSO,
                CL_REMOTE_ID,
                CL_ID_SEZIONE_MENU,
                CL_EXTRA_MENU,
                CL_DESC_COMANDA
        );//@formatter:on
    }

    /**
     * Returns a builder rather than a String, so a WHERE or ORDER BY clause can be appended to
     * SELECT * FROM tb_movimenti_risto before the query runs.
     */
    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ")
                .append(TABLE_NAME);
    }

    /**
     * Maps the row the cursor is currently positioned on into a MovimentoRisto, so the cursor must
     * already be moved onto a row. Each column is looked up by name, which makes the read
     * independent of the SELECT column order. getColumnIndexOrThrow throws
     * IllegalArgumentException when a column is absent, so the query must return every column read
     * below. The arguments are positional and must follow the MovimentoRisto constructor's
     * parameter order.
     */
    static MovimentoRisto cursor(Cursor cursor) {
        return new MovimentoRisto(
                cursor.getInt(cursor.getColumnIndexOrThrow(_ID)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_PRODOTTO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_IVA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_COLORE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_LISTINO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_CASSIERE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPATO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_RIFERIMENTO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_INCONTO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_TAVOLO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_SALA)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_TIPO)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE_PRODOTTO)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE_PRODOTTO_ECR)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_DESC_COMANDA)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_TAGLIA)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_BARCODE)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(CL_SCONTO)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(CL_QTY)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(CL_PREZZO)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(CL_PREZZO_SCONTATO)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(CL_TOTALE)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_DATAINS)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_DATAVAR)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_FIDELITY)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_NCONTO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_NTURNO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_TRASMESSO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_SEZIONE_MENU)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_EXTRA_MENU)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_REMOTE_ID))
        );
    }


    /**
     * Returns 13 separate CREATE INDEX statements, to be executed one by one after the table
     * exists. The index names are fixed and have no IF NOT EXISTS, so running them on a database
     * that already has these indexes fails.
     */
    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INDM001 ON " + MovimentiRistoTable.TABLE_NAME + "(" + MovimentiRistoTable._ID + ");",
                "CREATE INDEX INDM002 ON " + MovimentiRistoTable.TABLE_NAME + "(" + MovimentiRistoTable.CL_RIFERIMENTO + ");",
                "CREATE INDEX INDM003 ON " + MovimentiRistoTable.TABLE_NAME + "(" + MovimentiRistoTable.CL_ID_SALA + ");",
                "CREATE INDEX INDM004 ON " + MovimentiRistoTable.TABLE_NAME + "(" + MovimentiRistoTable.CL_ID_TAVOLO + ");",
                "CREATE INDEX INDM005 ON " + MovimentiRistoTable.TABLE_NAME + "(" + MovimentiRistoTable.CL_NCONTO + ");",
                "CREATE INDEX INDM006 ON " + MovimentiRistoTable.TABLE_NAME + "(" + MovimentiRistoTable.CL_INCONTO + ");",
                "CREATE INDEX INDM007 ON " + MovimentiRistoTable.TABLE_NAME + "(" + MovimentiRistoTable.CL_NTURNO + ");",
                "CREATE INDEX INDM008 ON " + MovimentiRistoTable.TABLE_NAME + "(" + MovimentiRistoTable.CL_ID_CASSIERE + ");",
                "CREATE INDEX INDM009 ON " + MovimentiRistoTable.TABLE_NAME + "(" + MovimentiRistoTable.CL_ID_IVA + ");",
                "CREATE INDEX INDM010 ON " + MovimentiRistoTable.TABLE_NAME + "(" + MovimentiRistoTable.CL_ID_LISTINO + ");",
                "CREATE INDEX INDM011 ON " + MovimentiRistoTable.TABLE_NAME + "(" + MovimentiRistoTable.CL_STAMPATO + ");",
                "CREATE INDEX INDM012 ON " + MovimentiRistoTable.TABLE_NAME + "(" + MovimentiRistoTable.CL_TRASMESSO + ");",
                "CREATE INDEX INDM013 ON " + MovimentiRistoTable.TABLE_NAME + "(" + MovimentiRistoTable.CL_ID_PRODOTTO + ");"
        };
    }

    /**
     * Copies rows from tmp1_tb_movimenti_risto, which must already exist with these columns, into
     * the freshly created table. Columns {1}..{30} are copied and {35} takes desc_prodotto_ecr
     * ({5}), as the upgrade to version 100 does. riferimento is kept only for
     * the tipo values given in {31}..{34} and set to NULL for every other row.
     */
    static String updateTableScript() {
        // The INSERT list and the SELECT list both hold 31 entries, pairing up by position.
        // Because _id ({1}) is copied unchanged, every riferimento value that survives the CASE
        // still points at the same row after the copy.
        String queryUpdate = "INSERT INTO {0} ({1},{2},{3},{4},{5},{6},{7},{8},{9},{10},{11},{12},{13},{14},{15},{16},{17},{18},{19},{20},{21},{22},{23},{24},{25},{26},{27},{28},{29},{30},{35})"
                + "SELECT {1}, "
                + "{2},"
                + "{3} ,"
                + "{4} ,"
                + "{5} ,"
                + "{6},"
                + "{7},"
                + "{8} ,"
                + "{9} ,"
                + "{10} ,"
                + "{11},"
                + "{12} ,"
                + "{13} ,"
                + "{14} ,"
                + "{15},"
                + "{16},"
                + "{17} ,"
                + "{18},"
                + "{19},"
                + "CASE WHEN {2} = \"{31}\" OR {2} = \"{32}\" OR {2} = \"{33}\" OR {2} = \"{34}\" THEN {20} else null END as {20},"
                + "{21},"
                + "{22},"
                + "{23},"
                + "{24},"
                + "{25},"
                + "{26},"
                + "{27},"
                + "{28},"
                + "{29},"
                + "{30},"
                + "{5} FROM tmp1_{0};";
        // The argument order must match the indexes used in the pattern. TABLE_NAME and the 30
        // names fill {0} to {30}, the codes I, V, C and MR fill {31} to {34}, and
        // descrizione_comanda fills {35}, 36 arguments in all.
        return MessageFormat.format(queryUpdate, TABLE_NAME, _ID, CL_TIPO, CL_ID_PRODOTTO, CL_DESCRIZIONE_PRODOTTO, CL_DESCRIZIONE_PRODOTTO_ECR, CL_ID_IVA, CL_COLORE, CL_TAGLIA, CL_BARCODE, CL_SCONTO, CL_QTY, CL_PREZZO, CL_PREZZO_SCONTATO, CL_TOTALE, CL_ID_LISTINO, CL_DATAINS, CL_DATAVAR, CL_ID_CASSIERE, CL_STAMPATO, CL_RIFERIMENTO, CL_INCONTO, CL_FIDELITY, CL_NCONTO, CL_ID_TAVOLO, CL_ID_SALA, CL_NTURNO, CL_TRASMESSO, CL_REMOTE_ID, CL_ID_SEZIONE_MENU, CL_EXTRA_MENU, "I", "V", "C", "MR", CL_DESC_COMANDA);
    }

    /**
     * Returns the given id plus the id of every row below it in the riferimento tree, sorted
     * ascending. The recursive CTE starts from the single pair (id, 0) and repeatedly adds each
     * row whose riferimento equals an id already collected; the second column only carries that
     * starting 0 along. Example: with row 6 pointing to 5 and row 7 pointing to 6, listIdByRif(5)
     * yields 5, 6, 7. The seed comes from VALUES, so the given id is returned even when no row has
     * it. UNION ALL keeps no visited set, so the links must not form a cycle.
     */
    static String listIdByRif(long riferimento) {
        String recQuery = "WITH RECURSIVE "
                + "under_mov(_id,riferimento) "
                + "AS ("
                + "VALUES({0},0) "
                + "UNION ALL "
                + "SELECT tmpl._id, under_mov.riferimento "
                + "FROM tb_movimenti_risto as tmpl "
                + "JOIN under_mov ON tmpl.riferimento=under_mov._id)"
                + "SELECT _id as treeMov FROM under_mov ORDER BY _id asc";
        // The long is turned into text first because MessageFormat formats a numeric argument with
        // locale grouping. For example, 12345 would become 12,345 in an English locale, which is
        // not a valid id in SQL.
        return MessageFormat.format(
                recQuery,
                String.valueOf(riferimento)
        );
    }


    /**
     * Runs the same traversal as listIdByRif, but starts from the rows matching the given
     * condition, which is pasted verbatim after WHERE, e.g. "id_tavolo = 3". The result holds the
     * matching ids and all their descendants. A row that matches the condition and also descends
     * from another matching row appears twice, since UNION ALL does not drop repeats.
     */
    static String listIdBySelect(String select) {
        String recQuery = "WITH RECURSIVE "
                + "under_mov(_id,riferimento) "
                + "AS ("
                + "select _id,riferimento from tb_movimenti_risto where {0} "
                + "UNION ALL "
                + "SELECT tmpl._id, under_mov.riferimento "
                + "FROM tb_movimenti_risto as tmpl "
                + "JOIN under_mov ON tmpl.riferimento=under_mov._id)"
                + "SELECT _id as treeMov FROM under_mov ORDER BY _id asc";
        // Apostrophes inside the condition pass through untouched, because MessageFormat applies
        // its quoting rules only to the pattern, not to the arguments.
        return MessageFormat.format(
                recQuery,
                select
        );
    }

    /**
     * Converts a model into values for an insert or an update. It leaves out _id, so an insert
     * gets a new AUTOINCREMENT id and an update keeps the row's id.
     */
    static ContentValues cv(MovimentoRisto m) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(CL_TIPO, m.getTipo());
        contentValues.put(CL_ID_PRODOTTO, m.getIdProdotto());
        contentValues.put(CL_DESCRIZIONE_PRODOTTO, m.getDescrizioneProdotto());
        contentValues.put(CL_DESCRIZIONE_PRODOTTO_ECR, m.getDescrizioneProdottoEcr());
        contentValues.put(CL_ID_IVA, m.getIdIva());
        contentValues.put(CL_COLORE, m.getIdColore());
        contentValues.put(CL_TAGLIA, m.getFrazioneMix());
        contentValues.put(CL_BARCODE, m.getBarcode());
        contentValues.put(CL_SCONTO, m.getSconto());
        contentValues.put(CL_QTY, m.getQty());
        contentValues.put(CL_PREZZO, m.getPrezzo());
        contentValues.put(CL_PREZZO_SCONTATO, m.getPrezzoScontato());
        contentValues.put(CL_TOTALE, m.getTotale());
        contentValues.put(CL_ID_LISTINO, m.getIdListino());
        contentValues.put(CL_DATAINS, m.getDataIns());
        contentValues.put(CL_DATAVAR, m.getDataVar());
        contentValues.put(CL_ID_CASSIERE, m.getIdCassiere());
        contentValues.put(CL_STAMPATO, m.getStampato());
        // A riferimento of 0 is stored as NULL, so a row without a parent holds NULL rather than 0
        // in the self-referencing column.
        contentValues.put(CL_RIFERIMENTO, (m.getRiferimento() == 0 ? null : m.getRiferimento()));
        contentValues.put(CL_INCONTO, m.getInConto());
        contentValues.put(CL_FIDELITY, m.getFidelity());
        contentValues.put(CL_NCONTO, m.getnConto());
        contentValues.put(CL_ID_TAVOLO, m.getIdTavolo());
        contentValues.put(CL_ID_SALA, m.getIdSala());
        contentValues.put(CL_NTURNO, m.getnTurno());
        contentValues.put(CL_TRASMESSO, m.getTrasmesso());
        contentValues.put(CL_ID_SEZIONE_MENU, m.getIdSezioneMenu());
        contentValues.put(CL_EXTRA_MENU, m.isExtraMenu());
        // remote_id is set to 0 on every conversion, so an update made with these values also
        // overwrites any remote id already stored.
        contentValues.put(CL_REMOTE_ID, 0);
        contentValues.put(CL_DESC_COMANDA, m.getDescComanda());
        return contentValues;
    }

    /**
     * Builds a positional INSERT for a compiled statement: 30 columns without _id, each matched by
     * one ? placeholder. Bind index 1 is tipo, 19 is riferimento, 27 is remote_id and 30 is
     * descrizione_comanda. Unlike in COLUMNS, descrizione_comanda comes last here, so bind code
     * must follow this list.
     */
    static String insertScript() {
        return "INSERT INTO " + TABLE_NAME + " ("
                + CL_TIPO + ","
                + CL_ID_PRODOTTO + ","
                + CL_DESCRIZIONE_PRODOTTO + ","
                + CL_DESCRIZIONE_PRODOTTO_ECR + ","
                + CL_ID_IVA + ","
                + CL_COLORE + ","
                + CL_TAGLIA + ","
                + CL_BARCODE + ","
                + CL_SCONTO + ","
                + CL_QTY + ","
                + CL_PREZZO + ","
                + CL_PREZZO_SCONTATO + ","
                + CL_TOTALE + ","
                + CL_ID_LISTINO + ","
                + CL_DATAINS + ","
                + CL_DATAVAR + ","
                + CL_ID_CASSIERE + ","
                + CL_STAMPATO + ","
                + CL_RIFERIMENTO + ","
                + CL_INCONTO + ","
                + CL_FIDELITY + ","
                + CL_NCONTO + ","
                + CL_ID_TAVOLO + ","
                + CL_ID_SALA + ","
                + CL_NTURNO + ","
                + CL_TRASMESSO + ","
                + CL_REMOTE_ID + ","
                + CL_ID_SEZIONE_MENU + ","
                + CL_EXTRA_MENU + ","
                + CL_DESC_COMANDA
                + ")"
                + " values("
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?,"
                + "?"
                + ");";
    }

}
