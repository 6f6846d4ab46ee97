/*
 * Defines the SQLite table tb_prodotti through column-name constants, its CREATE TABLE statement,
 * a SELECT prefix, a mapper from a row to Prodotto and its index statements. createTableScript()
 * has to run before the strings from createIndex(), because every index names this table. Reads
 * start from select(), to which callers append their own clauses. Each result row is then turned
 * into a Prodotto by cursor(). cursor() finds columns by name, so select() and cursor() must agree
 * on every column name and alias.
 */
package it.brasabex.mobipos_order.database;

import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos_order.models.Prodotto;

import java.text.MessageFormat;

/**
 * Holds only constants and static helpers. BaseColumns contributes _ID, which the DDL makes the
 * autoincrement primary key.
 */
public interface ProductsTable extends BaseColumns {
    String TABLE_NAME = "tb_prodotti";

    //COLONNE
    String CL_CODICE = "codice";
    String CL_DESCRIZIONE = "descrizione";
    String CL_DESCRIZIONE_SCONTRINO = "descrizione_scontrino";
    String CL_ID_IVA = "id_iva";
    String CL_ID_CATEGORIA = "id_categoria";
    String CL_ID_UM = "id_um";
    String CL_ESCLUDI_FISCALE = "escludi_fiscale";
    String CL_ABILITATO = "abilitato";
    String CL_SCORTA_MIN = "scorta_min";
    String CL_SCORTA_MAX = "scorta_max";
    String CL_ESISTENZA = "esistenza";
    String CL_PEZZIXCONF = "pezzixconf";
    String CL_PESO = "peso";
    String CL_NOTE = "note";
    String CL_SHOW_AS_BUTTON = "show_as_button";
    String CL_CAT1 = "categoria1";
    String CL_CAT2 = "categoria2";
    String CL_CAT3 = "categoria3";
    String CL_CAT4 = "categoria4";
    String CL_CAT5 = "categoria5";
    String CL_ID_STP_COMANDA1 = "id_stp_comanda1";
    String CL_ID_STP_COMANDA2 = "id_stp_comanda2";
    String CL_ID_STP_COMANDA3 = "id_stp_comanda3";
    String CL_ID_STP_COMANDA4 = "id_stp_comanda4";
    String CL_ID_STP_COMANDA5 = "id_stp_comanda5";
    String CL_IMAGEBUTTON = "imagebutton";
    String CL_A_PESO = "a_peso";
    String CL_MENU = "menu";
    String CL_MENU_TIPO = "tipo_menu";
    String CL_MENU_QTA_MODE = "menu_sezioni_mode";
    String CL_TIPO_CODICI_BILANCIA = "tipo_codici_bilancia";
    String CL_CIVETTA = "prodotto_civetta";
    String CL_TURNO_IMMEDIATO = "turno_immediato";
    /**
     * Stored as INTEGER. cursor() turns it into a boolean that is true only when the value is 1,
     * so 0, 2 or -1 all read as false.
     */
    String CL_OUT_OF_STOCK = "outofstock";
    /**
     * Declared TEXT NOT NULL with no default, so every insert has to supply it. select() reads it
     * through ifnull.
     */
    String CL_OUT_OF_STOCK_MODIFIED = "outofstock_modified";
    String CL_QTA_MIN_VENDITA = "qta_min_vendita";
    String CL_IMPORTO_MINIMO_VENDITA = "importo_minimo_vendita";
    /**
     * Unlike most numeric columns here, the DDL gives this one a default of 1 instead of 0.
     */
    String CL_QTA_MULTY = "moltiplicatore_qta";
    String CL_DESC_COMANDA = "descrizione_comanda";
    String CL_MAGAZZINO = "magazzino";
    String CL_MENU_MULTIMAX = "menu_multimax";
    String CL_MENU_VALUE_TYPE = "menu_value_type";

    /**
     * Lists all 43 columns including _ID. Its order differs from both the CREATE TABLE order and
     * select(), so a position in this array does not match a column's position in the table or in
     * a select() result (imagebutton is index 26 here but the 22nd column of the table).
     */
    String[] COLUMNS = new String[]{
            _ID,
            CL_CODICE,
            CL_DESCRIZIONE,
            CL_DESCRIZIONE_SCONTRINO,
            CL_ID_IVA,
            CL_ID_CATEGORIA,
            CL_ID_UM,
            CL_ESCLUDI_FISCALE,
            CL_ABILITATO,
            CL_SCORTA_MIN,
            CL_SCORTA_MAX,
            CL_ESISTENZA,
            CL_PEZZIXCONF,
            CL_PESO,
            CL_NOTE,
            CL_SHOW_AS_BUTTON,
            CL_CAT1,
            CL_CAT2,
            CL_CAT3,
            CL_CAT4,
            CL_CAT5,
            CL_ID_STP_COMANDA1,
            CL_ID_STP_COMANDA2,
            CL_ID_STP_COMANDA3,
            CL_ID_STP_COMANDA4,
            CL_ID_STP_COMANDA5,
            CL_IMAGEBUTTON,
            CL_A_PESO,
            CL_MENU,
            CL_MENU_TIPO,
            CL_CIVETTA,
            CL_TURNO_IMMEDIATO,
            CL_OUT_OF_STOCK,
            CL_OUT_OF_STOCK_MODIFIED,
            CL_QTA_MIN_VENDITA,
            CL_IMPORTO_MINIMO_VENDITA,
            CL_QTA_MULTY,
            CL_MENU_QTA_MODE,
            CL_MENU_MULTIMAX,
            CL_MENU_VALUE_TYPE,
            CL_DESC_COMANDA,
            CL_MAGAZZINO,
            CL_TIPO_CODICI_BILANCIA
    };

    //CREAZIONE TABELLA
    static String createTableScript(){
        // MessageFormat replaces each {n} with the n-th argument after the pattern, so {0} is
        // TABLE_NAME and {43} is CL_TIPO_CODICI_BILANCIA. A new column needs a placeholder and an
        // argument at the same index, or names and types land on the wrong columns. The pattern
        // contains no single quotes, which MessageFormat would treat as escapes. Every column that
        // is NOT NULL with no DEFAULT ({2} to {22}, plus outofstock_modified, descrizione_comanda
        // and tipo_codici_bilancia) must be given in each insert; the others may be left out.
        return MessageFormat.format(
                "CREATE TABLE {0} (" +
                        "{1} INTEGER PRIMARY KEY AUTOINCREMENT," + //_ID
                        "{2} TEXT NOT NULL," + //CODICE
                        "{3} TEXT NOT NULL," + //DESCRIZIONE
                        "{4} TEXT NOT NULL," + //DESCRIZIONE_SCONTRINO
                        "{5} INTEGER NOT NULL," + //ID_IVA
                        "{6} INTEGER NOT NULL," + //ID_CATEGORIA
                        "{7} INTEGER NOT NULL," + //ID_UM
                        "{8} INTEGER NOT NULL," + //ESCLUDI_FISCALE
                        "{9} INTEGER NOT NULL," + //ABILITATO
                        "{10} DOUBLE NOT NULL," + //SCORTA_MIN*
                        "{11} DOUBLE NOT NULL," + //SCORTA_MAX*
                        "{12} DOUBLE NOT NULL," + //ESISTENZA*
                        "{13} DOUBLE NOT NULL," + //PEZZIXCONF*
                        "{14} DOUBLE NOT NULL," + //PESO*
                        "{15} TEXT NOT NULL," + //NOTE
                        "{16} INTEGER NOT NULL," + //SHOW_AS_BUTTON
                        "{17} INTEGER NOT NULL," + //CATEGORIA1*
                        "{18} INTEGER NOT NULL," + //CATEGORIA2*
                        "{19} INTEGER NOT NULL," + //CATEGORIA3*
                        "{20} INTEGER NOT NULL," + //CATEGORIA4*
                        "{21} INTEGER NOT NULL," + //CATEGORIA5*
                        "{22} TEXT NOT NULL," + //IMAGEBUTTON*
                        "{23} INTEGER NOT NULL DEFAULT 0," + //STAMPANTE COMANDA 1
                        "{24} INTEGER NOT NULL DEFAULT 0," + //STAMPANTE COMANDA 2
                        "{25} INTEGER NOT NULL DEFAULT 0," + //STAMPANTE COMANDA 3
                        "{26} INTEGER NOT NULL DEFAULT 0," + //STAMPANTE COMANDA 4
                        "{27} INTEGER NOT NULL DEFAULT 0," + //STAMPANTE COMANDA 5
                        "{28} INTEGER NOT NULL DEFAULT 0," + //A PESO
                        "{29} INTEGER NOT NULL DEFAULT 0," + //MENU*
                        "{30} INTEGER NOT NULL DEFAULT 0," + //TIPO_MENU*
                        "{31} INTEGER NOT NULL DEFAULT 0," + //PRODOTTO CIVETTA*
                        "{32} INTEGER NOT NULL DEFAULT 0," + //TURNO IMMEDIATO
                        "{33} INTEGER NOT NULL DEFAULT 0," + //OUT OF STOCK
                        "{34} TEXT NOT NULL," + //OUT OF STOCK MODIFIED
                        "{35} INTEGER NOT NULL DEFAULT 0," + //QTA MINIMA VENDITA
                        "{36} DOUBLE NOT NULL DEFAULT 0," + //IMPORTO MINIMO VENDITA
                        "{37} INTEGER NOT NULL DEFAULT 1," + //QTA MULTIPLY
                        "{38} INTEGER NOT NULL DEFAULT 0," + //QTA GESTIONE MENU
                        "{39} INTEGER NOT NULL DEFAULT 0," + //MENU MULTIMAX
                        "{40} INTEGER NOT NULL DEFAULT 0," + //MENU VALUE TYPE
                        "{41} TEXT NOT NULL," + //DESCRIZIONE COMANDA
                        "{42} INTEGER NOT NULL DEFAULT 0," + //MAGAZZINO
                        "{43} INTEGER NOT NULL" + //TIPO CODICI BILANCIA
                ");",
                TABLE_NAME,_ID,CL_CODICE,CL_DESCRIZIONE,CL_DESCRIZIONE_SCONTRINO,
                CL_ID_IVA,CL_ID_CATEGORIA,CL_ID_UM,CL_ESCLUDI_FISCALE,CL_ABILITATO,
                CL_SCORTA_MIN,CL_SCORTA_MAX,CL_ESISTENZA,CL_PEZZIXCONF,
                CL_PESO,CL_NOTE,CL_SHOW_AS_BUTTON,CL_CAT1,
                CL_CAT2,CL_CAT3,CL_CAT4,CL_CAT5,CL_IMAGEBUTTON,
                CL_ID_STP_COMANDA1,CL_ID_STP_COMANDA2,CL_ID_STP_COMANDA3,
                CL_ID_STP_COMANDA4,CL_ID_STP_COMANDA5,CL_A_PESO,
                CL_MENU,CL_MENU_TIPO,CL_CIVETTA,CL_TURNO_IMMEDIATO,
                CL_OUT_OF_STOCK,CL_OUT_OF_STOCK_MODIFIED,CL_QTA_MIN_VENDITA,
                CL_IMPORTO_MINIMO_VENDITA,CL_QTA_MULTY,CL_MENU_QTA_MODE,CL_MENU_MULTIMAX,
                CL_MENU_VALUE_TYPE,CL_DESC_COMANDA,CL_MAGAZZINO,CL_TIPO_CODICI_BILANCIA
        );
    }

    /**
     * Builds "SELECT <columns> FROM tb_prodotti" with no trailing space, and returns it as a
     * StringBuilder so callers can append " WHERE ..." or " ORDER BY ..." with their own leading
     * space. Every name that cursor() looks up must appear here, because getColumnIndexOrThrow
     * throws IllegalArgumentException for a name missing from the result. The five id_stp_comanda
     * columns are not selected, and cursor() does not read them.
     */
    static StringBuilder select(){
        // Each of the two ifnull terms returns 0 when outofstock or outofstock_modified is NULL.
        // The result is aliased back to the column's own name so cursor() still finds it. For
        // example, a NULL outofstock comes back as 0, and cursor() reads that as false.
        return new StringBuilder()
                .append("SELECT ")
                .append(_ID).append(",")
                .append(CL_CODICE).append(",")
                .append(CL_DESCRIZIONE).append(",")
                .append(CL_DESCRIZIONE_SCONTRINO).append(",")
                .append(CL_ID_IVA).append(",")
                .append(CL_ID_CATEGORIA).append(",")
                .append(CL_ID_UM).append(",")
                .append(CL_ESCLUDI_FISCALE).append(",")
                .append(CL_ABILITATO).append(",")
                .append(CL_SCORTA_MIN).append(",")
                .append(CL_SCORTA_MAX).append(",")
                .append(CL_ESISTENZA).append(",")
                .append(CL_PEZZIXCONF).append(",")
                .append(CL_PESO).append(",")
                .append(CL_NOTE).append(",")
                .append(CL_SHOW_AS_BUTTON).append(",")
                .append(CL_CAT1).append(",").append(CL_CAT2).append(",")
                .append(CL_CAT3).append(",").append(CL_CAT4).append(",")
                .append(CL_CAT5).append(",")
                .append(CL_IMAGEBUTTON).append(",")
                .append(CL_A_PESO).append(",")
                .append(CL_MENU).append(",")
                .append(CL_MENU_TIPO).append(",")
                .append(CL_CIVETTA).append(",")
                .append(CL_TURNO_IMMEDIATO).append(",")
                .append("ifnull(").append(CL_OUT_OF_STOCK).append(",0) as ").append(CL_OUT_OF_STOCK).append(",")
                .append("ifnull(").append(CL_OUT_OF_STOCK_MODIFIED).append(",0) as ").append(CL_OUT_OF_STOCK_MODIFIED).append(",")
                .append(CL_QTA_MIN_VENDITA).append(",")
                .append(CL_IMPORTO_MINIMO_VENDITA).append(",")
                .append(CL_QTA_MULTY).append(",")
                .append(CL_DESC_COMANDA).append(",")
                .append(CL_MENU_QTA_MODE).append(",")
                .append(CL_MENU_MULTIMAX).append(",")
                .append(CL_MENU_VALUE_TYPE).append(",")
                .append(CL_MAGAZZINO).append(",")
                .append(CL_TIPO_CODICI_BILANCIA)
                .append(" FROM ").append(TABLE_NAME);
    }


    /**
     * Maps the row the cursor currently points at into a Prodotto. The caller must already have
     * placed the cursor on a row (for example, moveToNext() returned true). The caller also keeps
     * ownership of the cursor, since nothing here moves or closes it. Columns are found by name,
     * so the cursor must come from a query that returns these names, such as select().
     */
    static Prodotto cursor(Cursor cursor){
        Prodotto prodotto;

        // The arguments are positional, so their order must follow the Prodotto constructor's
        // parameter list, not the table's column order. Two of them are literal 0.0 values instead
        // of values read from the row. outofstock is the only value converted, to a boolean
        // compared against 1.
        prodotto = new Prodotto(
                cursor.getInt(cursor.getColumnIndexOrThrow(ProductsTable._ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(ProductsTable.CL_CODICE)),
                cursor.getString(cursor.getColumnIndexOrThrow(ProductsTable.CL_DESCRIZIONE)),
                cursor.getString(cursor.getColumnIndexOrThrow(ProductsTable.CL_DESCRIZIONE_SCONTRINO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ProductsTable.CL_ID_IVA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ProductsTable.CL_ID_CATEGORIA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ProductsTable.CL_ID_UM)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ProductsTable.CL_ESCLUDI_FISCALE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ProductsTable.CL_ABILITATO)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(ProductsTable.CL_SCORTA_MIN)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(ProductsTable.CL_SCORTA_MAX)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(ProductsTable.CL_ESISTENZA)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(ProductsTable.CL_PEZZIXCONF)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(ProductsTable.CL_PESO)),
                cursor.getString(cursor.getColumnIndexOrThrow(ProductsTable.CL_NOTE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ProductsTable.CL_SHOW_AS_BUTTON)),
                0.0,
                cursor.getInt(cursor.getColumnIndexOrThrow(ProductsTable.CL_CAT1)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ProductsTable.CL_CAT2)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ProductsTable.CL_CAT3)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ProductsTable.CL_CAT4)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ProductsTable.CL_CAT5)),
                cursor.getString(cursor.getColumnIndexOrThrow(ProductsTable.CL_IMAGEBUTTON)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ProductsTable.CL_A_PESO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ProductsTable.CL_MENU)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ProductsTable.CL_CIVETTA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ProductsTable.CL_TURNO_IMMEDIATO)),
                0.0,
                cursor.getInt(cursor.getColumnIndexOrThrow(ProductsTable.CL_OUT_OF_STOCK)) == 1,
                cursor.getString(cursor.getColumnIndexOrThrow(ProductsTable.CL_OUT_OF_STOCK_MODIFIED)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ProductsTable.CL_QTA_MIN_VENDITA)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(ProductsTable.CL_IMPORTO_MINIMO_VENDITA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ProductsTable.CL_QTA_MULTY)),
                cursor.getString(cursor.getColumnIndexOrThrow(ProductsTable.CL_DESC_COMANDA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ProductsTable.CL_MAGAZZINO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(ProductsTable.CL_TIPO_CODICI_BILANCIA))
        );

        return prodotto;
    }

    //AGGIUNTA INDICI
    static String[] createIndex(){
        // Returns thirteen single-column CREATE INDEX statements, to run after the table exists.
        // They lack IF NOT EXISTS, so each fails when an index of that name is already present,
        // which means they run once, at table creation. Index names share one namespace in an
        // SQLite database, so each table here uses its own prefix: INDP, INDPP, INDRG, INDS and
        // INDSP.
        return new String[]{
                "CREATE INDEX INDP001 ON "+TABLE_NAME+"("+ _ID + ");",
                "CREATE INDEX INDP002 ON "+TABLE_NAME+"("+ CL_CODICE + ");",
                "CREATE INDEX INDP003 ON "+TABLE_NAME+"("+ CL_DESCRIZIONE + ");",
                "CREATE INDEX INDP004 ON "+TABLE_NAME+"("+ CL_DESCRIZIONE_SCONTRINO + ");",
                "CREATE INDEX INDP005 ON "+TABLE_NAME+"("+ CL_ABILITATO + ");",
                "CREATE INDEX INDP006 ON "+TABLE_NAME+"("+ CL_SHOW_AS_BUTTON + ");",
                "CREATE INDEX INDP007 ON "+TABLE_NAME+"("+ CL_ID_IVA + ");",
                "CREATE INDEX INDP008 ON "+TABLE_NAME+"("+ CL_ID_CATEGORIA + ");",
                "CREATE INDEX INDP009 ON "+TABLE_NAME+"("+ CL_CAT1 + ");",
                "CREATE INDEX INDP010 ON "+TABLE_NAME+"("+ CL_CAT2 + ");",
                "CREATE INDEX INDP011 ON "+TABLE_NAME+"("+ CL_CAT3 + ");",
                "CREATE INDEX INDP012 ON "+TABLE_NAME+"("+ CL_CAT4 + ");",
                "CREATE INDEX INDP013 ON "+TABLE_NAME+"("+ CL_CAT5 + ");"
        };
    }
}
