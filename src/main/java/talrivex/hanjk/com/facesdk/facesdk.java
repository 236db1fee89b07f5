/*
 * Keeps one shared instance that holds an in-memory list of face feature blobs with integer
 * labels, saved to a SQLite file in the app's files directory, and declares native routines for
 * comparing features and processing images. createFaceSDKInst starts the native side, builds the
 * instance and loads stored rows from the main database, or from the backup file when the main one
 * is missing. lookForUserInLocal matches a feature against the list with the native distance, then
 * reorders or appends entries up to maxUser. destroy renames the old database to the backup name
 * and writes the whole list to a new file.
 */
package talrivex.hanjk.com.facesdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class facesdk {

    /**
     * While this is non-null, createFaceSDKInst returns it unchanged; destroy sets it back to
     * null.
     */
    private static facesdk fInst = null;
        private userInfo usrInfo = null;
        /**
         * A stored feature matches only when calcDiffVal returns a value strictly below this.
         */
        private float diffThr = 0.40f;
        /**
         * Once the list holds this many entries, an unmatched lookup removes index 0, the entry
         * least recently appended or moved, before it appends.
         */
        final int maxUser = 512;
        private class userInfo {
            private class singleUserInfo
            {
                byte[] faceFeature;
                int label;
            }

            List<singleUserInfo> userList = new ArrayList<>();

            void addOneUser(byte[] ff, int label)
            {
                singleUserInfo oneUser = new singleUserInfo();
                oneUser.label = label;
                oneUser.faceFeature = ff;

                userList.add(oneUser);
            }
        }

        /**
         * Returns false when strFile does not exist or any exception is thrown, and true
         * otherwise. With a rename target, any file already at rn is deleted before strFile is
         * renamed to it. With dFlag set, strFile is then deleted.
         */
        public boolean fileIsExists(String strFile, boolean dFlag, String rn)
{
    try
    {
        File f=new File(strFile);
        if(!f.exists())
        {
            return false;
        }
        else if("" != rn)
        {
            File rf = new File(rn);
            if(rf.exists())
            {rf.delete();}
            f.renameTo(rf);
        }

        if(dFlag)
        {
            f.delete();
        }
    }
    catch (Exception e)
    {
        return false;
    }

    return true;
}

        String dbFilePath = null;
        String dbFilePathBk = null;
        /**
         * Returns true when usrinfo exists, and also when the count query yields no row. When the
         * table is absent, it is created if toCrtTbl is set and db is closed if toCloseDB is set,
         * and the result is still false. A newly created table therefore reports false. On the
         * true path db is left open for the caller.
         */
        private boolean checkAndCreateUsrTable(SQLiteDatabase db, boolean toCrtTbl, boolean toCloseDB)
        {
            String sql = "select count(*) as c from sqlite_master where type ='table' and name ='usrinfo'";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count <= 0) {
                    if(toCrtTbl)
                    {
                        String crtTable = "create table usrinfo(label integer,feature blob)";
                        db.execSQL(crtTable);
                    }
                    cursor.close();
                    if(toCloseDB)
                    {db.close();}
                    return false;
                }
            }

            cursor.close();
            return true;
        }

        private void loadLocalUserInfo()
        {
            SQLiteDatabase cnttDb = null;
            String openDbFileName = "";
            // The backup path is used only when the main database file is missing.
            if(fileIsExists(dbFilePath, false, ""))
            {
                openDbFileName = dbFilePath;
            }else
            {
                if(fileIsExists(dbFilePathBk, false, ""))
                {
                    openDbFileName = dbFilePathBk;
                }
            }

            if("" == openDbFileName)
            {
                return;
            }
            cnttDb = SQLiteDatabase.openOrCreateDatabase(openDbFileName, null);
            if(null == cnttDb)
            {
                return;
            }

            // Passing toCloseDB as true makes the helper close the connection when the table is
            // absent, so this early return leaves no database open.
            if(!checkAndCreateUsrTable(cnttDb, false, true))
            {
                return;
            }

            Cursor cursor = cnttDb.query("usrinfo", null, null, null, null, null, null );
            while(cursor.moveToNext())
            {
                int label = cursor.getInt(cursor.getColumnIndex("label"));
                byte[] ff = cursor.getBlob(cursor.getColumnIndex("feature"));
                usrInfo.addOneUser(ff, label);
            }

            cursor.close();
            cnttDb.close();
        }

        private void saveLocalUserInfo()
        {
            SQLiteDatabase cnttDb = null;
            // Moves the current file to the backup name first, so the inserts below fill a new
            // table instead of adding to the rows already stored.
            fileIsExists(dbFilePath, true, dbFilePathBk);
            cnttDb = SQLiteDatabase.openOrCreateDatabase(dbFilePath, null);
            if(null == cnttDb)
            {
                return;
            }
            // The result is ignored because a new file makes the helper create the table and
            // return false, which is the normal case here.
            checkAndCreateUsrTable(cnttDb, true, false);
            int un = usrInfo.userList.size();
            for(int idx = 0; idx < un; idx++)
            {
                ContentValues iVal = new ContentValues();
                iVal.put("label", usrInfo.userList.get(idx).label);
                iVal.put("feature", usrInfo.userList.get(idx).faceFeature);
                cnttDb.insert("usrinfo", null, iVal);
            }

            cnttDb.close();
        }

        private userInfo createUserInfo()
        {
            return new userInfo();
        }

        public static facesdk createFaceSDKInst(Context ctx, String fMdl,String fLdMk)
        {
            if(null != fInst)
            {
                return fInst;
            }

            if(!initSdk(fMdl, fLdMk))
            {
                return null;
            }

            // Both paths and usrInfo must be set before loadLocalUserInfo, which reads all of
            // them.
            fInst = new facesdk();
            fInst.usrInfo = fInst.createUserInfo();
            fInst.dbFilePath = ctx.getApplicationContext().getFilesDir().getPath() + "/localUsersInfo.db";
            fInst.dbFilePathBk = ctx.getApplicationContext().getFilesDir().getPath() + "/localUsersInfoBk.db";
            fInst.loadLocalUserInfo();
            return fInst;
        }
        public void destroy()
        {
            if(fInst == null)
            {
                return;
            }

            // The save has to come before usrInfo is cleared, because it iterates that list.
            saveLocalUserInfo();

            fInst = null;
            usrInfo = null;
        }
        /**
         * The lookup is called only for its effect on the list, and the matched label is
         * discarded.
         */
        public void updateUserInLocal(byte[] ff, int label)
        {
            lookForUserInLocal(ff, label);
        }

        public int getUserNum()
        {
            return  usrInfo.userList.size();
        }

        // Returns the label of the first stored feature closer than diffThr, or -1.
        // Unmatched features are appended (dropping the oldest when full); a matched
        // entry is moved to the end of the list.
        public int lookForUserInLocal(byte[] uf, int label)
        {
            int rltLabel = -1;
            int un = usrInfo.userList.size();

            int idx;
            // The scan stops at the first entry under the threshold, which is not necessarily the
            // closest one.
            for(idx = 0; idx < un; idx++)
            {
                byte[] ff = usrInfo.userList.get(idx).faceFeature;
                float curDiff = calcDiffVal(uf, uf.length, ff, ff.length);
                if(curDiff < diffThr)
                {
                    rltLabel = usrInfo.userList.get(idx).label;
                    break;
                }
            }

            // idx reaches un only when no entry matched, which includes an empty list. The new
            // feature is then stored with label -1, whatever label was passed.
            if(idx >= un)
            {
                if (un >= maxUser)
                {
                    usrInfo.userList.remove(0);
                }
                usrInfo.addOneUser(uf, -1);
            }else
            {
                // When the match is not the last entry, it is removed and the new feature is
                // appended with the caller's label (the stored one for -1), so the latest sample
                // replaces the stored one.
                // For example, with 5 entries and a match at index 2, the entry ends up at index
                // 4.
                if((idx + 1) != un)
                {
                    usrInfo.userList.remove(idx);
                    usrInfo.addOneUser(uf, (-1 == label) ? rltLabel : label);
                }else
                {
                    // A match on the last entry stays in place. Its label changes only when the
                    // stored label is -1 and the caller gives a real one. For example, if the last
                    // entry has label -1 and the call passes 7, the label becomes 7 and the method
                    // returns -1.
                    if((-1 == rltLabel)&&(-1 != label))
                    {
                        usrInfo.userList.get(idx).label = label;
                    }
                }
            }

            return rltLabel;
        }

        /**
         * When this returns false, createFaceSDKInst returns null and no instance is created.
         */
        public static native boolean initSdk(String fMdl, String fLdMk);
        /**
         * The array lengths are passed separately from the arrays. lookForUserInLocal passes each
         * array's full length.
         */
        public native float calcDiffVal(byte[] uf, int ufLen, byte[] ff, int ffLen);
        public static native boolean headPoseEst(long imgAddr, double[] yaw, double[] pitch, double[] roll,
                                         long faceAddr, long landmarkAddr);
        public static native void getBlurValue(long imgAddr, double[] blurValue);
        public static native void mirrorConvert(long srcAddr, long dstAddr);
        public static native void preProcessImg(long srcAddr, long dstAddr, boolean isLeftCamera, float scale);
        public static native byte[] getFaceFeature(long alignSrcMatAddr, long facePointsAddr,  boolean isLeftCamera);
    }
