/*
 * Holds the SQL text this job runs against its metadata tables. Some strings end in an open
 * where-clause that callers complete by appending an id. Others carry ? placeholders, filled by
 * position or, for CHECKTYPE, by text replacement. Two static methods splice integer ids straight
 * into the statement.
 */
package main.theseus_5110;

public class ConstantParams {

    /**
     * Ends with "= ", so the caller must append the source database id to complete the statement.
     */
    public static final String getSrcDBConn = "SELECT bdi_attrib_224 FROM bdi_tbl_1020 where bdi_attrib_223 = ";

    public static final String getQueryForGetSelectAndFilterText = "select bdi_attrib_1728, bdi_attrib_1732, bdi_attrib_1724, bdi_attrib_1726, bdi_attrib_1719 from bdi_tbl_1071 where bdi_attrib_1100= ?";

    public static final String get_access_keys = "select bdi_attrib_3000 from bdi_tbl_1018 a left outer join bdi_tbl_1019 b on a.bdi_attrib_170 = b.bdi_attrib_170 where b.bdi_attrib_170 = ";

    public static final String get_bucket = "select b.bdi_attrib_215 from bdi_tbl_18 b left outer join bdi_tbl_19 a on a.bdi_attrib_170 = b.bdi_attrib_170 where a.bdi_attrib_173 = 2;";

    /**
     * On success, clears bdi_attrib_572 and sets bdi_attrib_569 to 100. On failure, sets it to 25
     * and quotes msg, so a null msg is stored as the text null. Both branches stamp bdi_attrib_568
     * with now() and reset bdi_attrib_578 to 0.
     */
    public static String getQueryForUpdateTask(int task_id, boolean isTaskSucceed, String msg) {
        if (isTaskSucceed) {
            return "update bdi_tbl_34 set  bdi_attrib_572=null, bdi_attrib_568=now(), bdi_attrib_569=100, bdi_attrib_578=0 "
                    + "where bdi_attrib_560= " + task_id;
        } else {
            // quotes in the message are doubled so they cannot end the SQL literal
            return "update bdi_tbl_34 set bdi_attrib_568=now(), bdi_attrib_569=25, bdi_attrib_578=0, bdi_attrib_572='"
                    + (msg == null ? null : msg.replace("'", "''")) + "' where bdi_attrib_560=" + task_id;
        }
    }

    protected static String UPDATE_FRONT_TASKS(int btask) {
        String query = "insert into bdi_front_updates (bdiapp_task, updt_dt) values (" + btask + ", now())";
        return query;
    }

    /**
     * Copies one task's current row from bdi_tbl_34 into bdi_tbl_35, so the copy holds whatever
     * the row contains when this runs.
     */
    protected static String update_task_details = "insert into bdi_tbl_35 (bdi_attrib_560,bdi_attrib_590,bdi_attrib_591,bdi_attrib_592,bdi_attrib_593,bdi_attrib_594,bdi_attrib_595) select bdi_attrib_560,bdi_attrib_562,bdi_attrib_567,bdi_attrib_568,bdi_attrib_569,bdi_attrib_572,bdi_attrib_573 from bdi_tbl_34 where bdi_attrib_560 = ?";

    public static final String get_table_schema = "select bdi_attrib_874 from bdi_tbl_1043 where bdi_attrib_8000 = (select bdi_attrib_8000 from bdi_tbl_1071 where bdi_attrib_1100=?);";
    /**
     * UpdateMaxTimeStamp reads bdi_attrib_1725 as the timestamp column and bdi_attrib_1723 as the
     * primary key.
     */
    public static final String CHECKTYPE = "select bdi_attrib_1725,bdi_attrib_1723 from bdi_tbl_1071 where bdi_attrib_1100 =?";
    /**
     * Parameter 1 is the new value and parameter 2 the table id, in the order UpdateMaxTimeStamp
     * fills them; UPDATEPK follows the same order.
     */
    public static final String UPDATETIME = "update bdi_tbl_1071 set bdi_attrib_1726='?' where  bdi_attrib_1100=?";
    public static final String UPDATEPK = "update bdi_tbl_1071 set bdi_attrib_1724='?' where  bdi_attrib_1100=?";
}
