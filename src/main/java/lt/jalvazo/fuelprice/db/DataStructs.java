/*
 * Groups plain value holders, each a set of private fields with matching setters and getters and
 * no shared state. Every field starts from a non-null default: an empty string, zero or false, or
 * 1 for APItem's day and 1.0 for CItem's rate. A getter therefore returns null only if a setter
 * stored null. Only two setters change their input before storing it. PItem.setPetV cuts the value
 * to five characters, and CItem.setRate ignores rates that are not positive.
 */
package lt.jalvazo.fuelprice.db;

public final class DataStructs {

    private DataStructs() {
    }

    /**
     * Carries an int id, a day that defaults to 1, and string fields such as name, town, station,
     * values and email. Every string setter stores its argument exactly as given, including null.
     */
    public static class APItem {

        private int _id = 0;
        /**
         * Defaults to 1 rather than 0, so an item whose day was never set still reads as day 1.
         */
        private int _day = 1;
        private String _name = "";
        private String _town = "";
        private String _station = "";
        private String _val = "";
        private String _price_e = "";
        private String _price_v = "";
        private String _id_parse = "";
        private String _email = "";

        public void setId(int id) {
            _id = id;
        }

        public int getId() {
            return _id;
        }

        public void setIdParse(String id) {
            _id_parse = id;
        }

        public String getIdParse() {
            return _id_parse;
        }

        public void setEmail(String email) {
            _email = email;
        }

        /**
         * Returns the value stored by setEmail, even though the getter's name differs from the
         * setter's.
         */
        public String getIdEmail() {
            return _email;
        }

        public void setDay(int day) {
            _day = day;
        }

        public int getDay() {
            return _day;
        }

        public void setName(String name) {
            _name = name;
        }

        public String getName() {
            return _name;
        }

        public void setTown(String name) {
            _town = name;
        }

        public String getTown() {
            return _town;
        }

        public void setStation(String name) {
            _station = name;
        }

        public String getStation() {
            return _station;
        }

        public void setVal(String value) {
            _val = value;
        }

        public String getVal() {
            return _val;
        }

        public void setPriceE(String value) {
            _price_e = value;
        }

        public String getPriceE() {
            return _price_e;
        }

        public void setPriceV(String value) {
            _price_v = value;
        }

        public String getPriceV() {
            return _price_v;
        }

    }

    /**
     * Pairs an int id and a name with a boolean my flag that defaults to false.
     */
    public static class AItem {

        private int _id = 0;
        private String _name = "";
        private boolean _my = false;

        public void setId(int id) {
            _id = id;
        }

        public int getId() {
            return _id;
        }

        public void setName(String name) {
            _name = name;
        }

        public String getName() {
            return _name;
        }

        public void setMy(boolean my) {
            _my = my;
        }

        public boolean getMy() {
            return _my;
        }
    }

    /**
     * Mirrors several Prices column names (val, eu and the pet, dyz and lpg e/v pairs) with an id,
     * a name and a my flag. All price-like values are kept as text, so no number parsing or
     * formatting happens in this class.
     */
    public static class PItem {

        private int _id = 0;
        private String _name = "";
        private boolean _eu = false;
        private String _val = "";
        private String _pet_e = "";
        private String _pet_v = "";
        private String _dyz_e = "";
        private String _dyz_v = "";
        private String _lpg_e = "";
        private String _lpg_v = "";
        private boolean _my = false;

        public void setId(int id) {
            _id = id;
        }

        public int getId() {
            return _id;
        }

        public void setName(String name) {
            _name = name;
        }

        public String getName() {
            return _name;
        }

        public void setVal(String value) {
            _val = value;
        }

        public String getVal() {
            return _val;
        }

        public void setEU(boolean eu) {
            _eu = eu;
        }

        public boolean getEU() {
            return _eu;
        }

        public void setPetE(String value) {
            _pet_e = value;
        }

        public String getPetE() {
            return _pet_e;
        }

        public void setPetV(String value) {
            // Keeps at most the first five characters, so "1.23456" becomes "1.234". Null and
            // strings of five or fewer characters are stored unchanged. The other e and v setters
            // in this class store their input without cutting it.
            _pet_v = ((value != null) && (value.length() > 5)) ? value.substring(0, 5) : value;
        }

        public String getPetV() {
            return _pet_v;
        }

        public void setDyzE(String value) {
            _dyz_e = value;
        }

        public String getDyzE() {
            return _dyz_e;
        }

        public void setDyzV(String value) {
            _dyz_v = value;
        }

        public String getDyzV() {
            return _dyz_v;
        }

        public void setLpgE(String value) {
            _lpg_e = value;
        }

        public String getLpgE() {
            return _lpg_e;
        }

        public void setLpgV(String value) {
            _lpg_v = value;
        }

        public String getLpgV() {
            return _lpg_v;
        }

        public void setMy(boolean my) {
            _my = my;
        }

        public boolean getMy() {
            return _my;
        }
    }

    /**
     * Holds an id, a name, a my flag, the short and long strings _cur and _cur_long, and a float
     * rate that starts at 1.0.
     */
    public static class CItem {

        private int _id = 0;
        private String _name = "";
        private boolean _my = false;
        private String _cur = "";
        private String _cur_long = "";
        /**
         * Starts at 1.0, so a rate that was never set acts as a neutral multiplier.
         */
        private float _rate = 1.0F;

        public void setId(int id) {
            _id = id;
        }

        public int getId() {
            return _id;
        }

        public void setRate(float rate) {
            // Only positive rates replace the stored value. setRate(0) or setRate(-2.5) leaves the
            // previous rate in place, which is 1.0 if it was never set. NaN also fails this
            // comparison and is ignored.
            if (rate > 0.0F) {
                _rate = rate;
            }
        }

        public float getRate() {
            return _rate;
        }

        public void setName(String name) {
            _name = name;
        }

        public String getName() {
            return _name;
        }

        public void setMy(boolean my) {
            _my = my;
        }

        public boolean getMy() {
            return _my;
        }

        public void setCurLong(String cur) {
            _cur_long = cur;
        }

        public String getCurLong() {
            return _cur_long;
        }

        public void setCur(String cur) {
            _cur = cur;
        }

        public String getCur() {
            return _cur;
        }

    }

    /**
     * Holds an id, a name and a float wage that defaults to 0.0. Unlike CItem's rate, the wage
     * setter accepts any value, including zero and negatives.
     */
    public static class WItem {

        private int _id = 0;
        private String _name = "";
        private float _wage = 0.0F;

        public void setId(int id) {
            _id = id;
        }

        public int getId() {
            return _id;
        }

        public void setName(String name) {
            _name = name;
        }

        public String getName() {
            return _name;
        }

        public void setWage(float wage) {
            _wage = wage;
        }

        public float getWage() {
            return _wage;
        }

    }

    /**
     * Holds eight string fields, all starting empty. setDate and setDates write separate fields,
     * so setting one leaves the other at its previous value.
     */
    public static class Message {

        private String _title = "";
        private String _link = "";
        private String _date = "";
        private String _dates = "";
        private String _descr = "";
        private String _encl = "";
        private String _med_th = "";
        private String _guid = "";

        public void setTitle(String title) {
            _title = title;
        }

        public String getTitle() {
            return _title;
        }

        public void setDate(String date) {
            _date = date;
        }

        public String getDate() {
            return _date;
        }

        public void setDates(String date) {
            _dates = date;
        }

        public String getDates() {
            return _dates;
        }

        public void setLink(String link) {
            _link = link;
        }

        public String getLink() {
            return _link;
        }

        public void setDescr(String descr) {
            _descr = descr;
        }

        public String getDescr() {
            return _descr;
        }

        public void setEncl(String encl) {
            _encl = encl;
        }

        public String getEncl() {
            return _encl;
        }

        public void setMediaTh(String med) {
            _med_th = med;
        }

        public String getMediaTh() {
            return _med_th;
        }

        public void setGuid(String guid) {
            _guid = guid;
        }

        public String getGuid() {
            return _guid;
        }

    }

}
