package it.brasabex.mobipos_order.utils;

/**
 * Interface fields are implicitly public static final, so these are compile-time constants.
 */
public interface Parameters {
    
    //true se prod false sennò
    boolean IS_SERVER_PRODUCTION = true;
    
    //server
    String BASE_URL = Parameters.IS_SERVER_PRODUCTION ? "https://admin.vendor.example" : "https://gestionale.vendor.example";
    /**
     * Both activation URLs derive from BASE_URL, so IS_SERVER_PRODUCTION switches them together.
     */
    String ACTIVATION_URL = Parameters.BASE_URL + "/api/web-service.php/presa-comanda/activation/new";
    String CHECK_ACTIVATION_URL = Parameters.BASE_URL + "/api/web-service.php/presa-comanda/activation/check";
    
    //errori codici
    int CDC_SUCCESS = 0;
    /**
     * Error codes are negative and each is distinct. Success is 0.
     */
    int CDC_UNAUTHORIZED = -1;
    int CDC_EXCEPTION = -2;
    int CDC_CONNECTION_ERROR = -3;
    int CDC_NOT_FOUND = -4;
    int CDC_LIMIT_ACTIVATIONS = -5;
    int CDC_GENERIC_ERROR = -6;
    int CDC_INACTIVE = -7;
    int CDC_CORRUPTED_FILE = -8;
    int CDC_ALREADY_EXISTS = -9;
    int CDC_IS_LOCKED = -11;
    int CDC_COVER_ROLLPAPER_ERROR = -14;
    int CDC_PRINTER_OFFLINE = -15;
    int CDC_NO_CASSIERI = -16;
    int CDC_NO_PUNTI_VENDITA = -17;
    int CDC_NO_PUNTI_CASSA = -18;
    int CDC_TIMEOUT = -19;
    int CDC_NO_SYNC_MOV = -20;
    int CDC_SERVER_ERROR = -23;
    int CDC_CANT_REFOUND = -555;
    
    //utilizzazione del forse di produzione per le activation
    boolean FORCE_TO_PRODUCTION = false;
    
    //utilizzazione del debug
    boolean DEBUG_MODE = false;
    
    //stroke
    String SH_STROKE_MSG = "stroke_messagi";
    String SH_TYPE_VISUAL_PRODCUTS = "visualizzazione_prodotti";
    String SH_INCREMENTAL_SC = "incremental_sc";
    /**
     * Room-management functions, numbered 0 to 5.
     */
    int GEST_SALE_FUNC_NOTHING = 0;
    int GEST_SALE_FUNC_SVUOTA = 1;
    int GEST_SALE_FUNC_DIVIDI = 2;
    int GEST_SALE_FUNC_UNISCI = 3;
    int GEST_SALE_FUNC_PRENOTA = 4;
    int GEST_SALE_FUNC_SPOSTA = 5;
    /**
     * Product display modes.
     */
    int VIS_PRODUCTS_NORMAL = 0;
    int VIS_CATEGORY_PRODUCTS = 1;
    
    /**
     * Port used by SocketConnection.connect.
     */
    int SERVER_PORT = 2000;
    
    // Bundle per cameriere
    String LATEST_CAMERIERE = "LATEST_CAMERIERE";
    
    // Bundle per passare il tavolo nelle activity principali
    String COME_FROM_TAVOLO = "COME_FROM_TAVOLO";
    
    // Bundle per sapere da gestione sale se mi arriva un cambio di tavolo oppure no
    String COME_FROM_GESTIONE_SALE = "COME_FROM_GESTIONE_SALE";
    
    // Bundle per l'ultima categoria
    String LATEST_CATEGORY = "LATEST_CATEGORIA";
    
    //srz oggetti
    String SRZ_OBJ_CASSIERE = "SRZ_OBJ_CASSIERE";
    String SRZ_OBJ_TAVOLO = "SRZ_OBJ_TAVOLO";
    String SRZ_NTURNO = "SRZ_NTURNO";
    
    //Abilita/disabilita
    int ENABLED = 1;
    /**
     * Integer flags for enabled (1) and disabled (0).
     */
    int DISABLED = 0;
    
    String SP_ORDER_VARIANTI = "loadVariantiTipo";
}
