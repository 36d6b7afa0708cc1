package lt.jalvazo.fuelprice.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the Prices table. The rate columns are filled by a trigger whenever a row's wage is
 * set: the cost of 50 litres of the fuel in euro as a percentage of the wage, one decimal.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "fuelprice.db";
	private static final int DB_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + DBContract.Prices.TABLE + " ("
				+ DBContract.Prices._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DBContract.Prices.C_COUNTRY + " TEXT, "
				+ DBContract.Prices.C_DATE + " TEXT, "
				+ DBContract.Prices.C_EU + " INTEGER, "
				+ DBContract.Prices.C_VAL + " TEXT, "
				+ DBContract.Prices.C_PET_E + " NUMERIC, "
				+ DBContract.Prices.C_PET_V + " NUMERIC, "
				+ DBContract.Prices.C_DYZ_E + " NUMERIC, "
				+ DBContract.Prices.C_DYZ_V + " NUMERIC, "
				+ DBContract.Prices.C_LPG_E + " NUMERIC, "
				+ DBContract.Prices.C_LPG_V + " NUMERIC, "
				+ DBContract.Prices.C_WAGE + " NUMERIC, "
				+ DBContract.Prices.C_PET_C + " NUMERIC, "
				+ DBContract.Prices.C_DYZ_C + " NUMERIC, "
				+ DBContract.Prices.C_LPG_C + " NUMERIC, "
				+ DBContract.Prices.C_RATE_PET + " NUMERIC, "
				+ DBContract.Prices.C_RATE_DYZ + " NUMERIC, "
				+ DBContract.Prices.C_RATE_LPG + " NUMERIC, "
				+ DBContract.Prices.C_LPG_STAT + " TEXT)");
		db.execSQL("CREATE TRIGGER prices_rate AFTER UPDATE OF " + DBContract.Prices.C_WAGE + " ON "
				+ DBContract.Prices.TABLE + " WHEN NEW.wage > 0 BEGIN UPDATE " + DBContract.Prices.TABLE
				+ " SET rate_pet = round(NEW.pet_e * 5000.0 / NEW.wage, 1),"
				+ " rate_dyz = round(NEW.dyz_e * 5000.0 / NEW.wage, 1),"
				+ " rate_lpg = round(NEW.lpg_e * 5000.0 / NEW.wage, 1)"
				+ " WHERE _id = NEW._id; END");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Makes the database file, running onCreate on first use.
	 */
	public void createDataBase() {
		getWritableDatabase();
	}

	public SQLiteDatabase openDataBase() {
		return getReadableDatabase();
	}
}
