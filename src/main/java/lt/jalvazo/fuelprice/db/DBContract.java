/*
 * Holds the constant strings shared by the content provider and its callers: the authority, the
 * content URIs, the Prices table name and its column names. Both outer URIs resolve to the same
 * Prices path under the authority. Building URIs and queries from these constants keeps every
 * caller matched to the patterns registered in DBProvider.
 */
package lt.jalvazo.fuelprice.db;

import android.net.Uri;
import android.provider.BaseColumns;

public final class DBContract {

    /**
     * Private constructor, because the class only holds static constants and is never
     * instantiated.
     */
    private DBContract() {
    }

    public static final String AUTHORITY = "lt.jalvazo.fuelprice";
    public static final Uri CONTENT_URI_SQL = Uri.parse("content://" + AUTHORITY + "/Prices");
    public static final Uri CONTENT_URI_PRICES = Uri.parse("content://" + AUTHORITY + "/Prices");

    /**
     * Implementing BaseColumns adds the _ID column name "_id", which DBProvider compares with the
     * numeric last segment of a row URI.
     */
    public static final class Prices implements BaseColumns {

        private Prices() {}

        // Table name
        public static final String TABLE = "Prices";
        // Order column
        public static final String ORDER = "country";

        /**
         * Each C_ value is a column name for projections, selections and ContentValues keys; the
         * ORDER default sort above uses the same column as C_COUNTRY.
         */
        public static final String C_COUNTRY = "country";
        public static final String C_DATE = "date";
        public static final String C_EU = "eu";
        public static final String C_VAL = "val";
        public static final String C_PET_E = "pet_e";
        public static final String C_PET_V = "pet_v";
        public static final String C_DYZ_E = "dyz_e";
        public static final String C_DYZ_V = "dyz_v";
        public static final String C_LPG_E = "lpg_e";
        public static final String C_LPG_V = "lpg_v";
        public static final String C_WAGE = "wage";
        public static final String C_PET_C = "pet_c";
        public static final String C_DYZ_C = "dyz_c";
        public static final String C_LPG_C = "lpg_c";
        public static final String C_RATE_PET = "rate_pet";
        public static final String C_RATE_DYZ = "rate_dyz";
        public static final String C_RATE_LPG = "rate_lpg";
        public static final String C_LPG_STAT = "lpg_stat";

    }

}
