/*
 * Serves one content URI that exposes the verified update file in the app cache, read-only, to the
 * system installer, and rejects any other URI with IllegalArgumentException. TvUpdater writes the
 * file at the path from apk and puts URI in its install intent, so both sides meet at that one
 * file.
 */
package com.prirerel.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Provides only the verified update APK to Android's installer. */
public final class UpdateApkProvider extends ContentProvider
{
   /**
    * check compares against this whole URI, so any other path, query or authority is refused.
    */
   static final Uri URI = Uri.parse ( "content://com.prirerel.tv.updates/apk" );

   static File apk ( Context context )
   {
      // Fixed name that TvUpdater replaces after each successful verification.
      return new File ( context.getCacheDir (), "verified-tv-update.apk" );
   }

   private void check ( Uri uri )
   {
      if ( !URI.equals ( uri ) ) throw new IllegalArgumentException ( "Unknown update file" );
   }

   @Override public boolean onCreate () { return true; }

   @Override public String getType ( Uri uri )
   {
      check ( uri );
      return "application/vnd.android.package-archive";
   }

   @Override public Cursor query ( Uri uri, String [] columns, String where, String [] args, String order )
   {
      check ( uri );
      // With null columns it returns both name and size; unknown column names get null in the
      // single row.
      if ( columns == null ) columns = new String [] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
      MatrixCursor cursor = new MatrixCursor ( columns );
      Object [] row = new Object [ columns.length ];
      for ( int i = 0; i < row.length; i++ )
      {
         row [ i ] = OpenableColumns.DISPLAY_NAME.equals ( columns [ i ] ) ? "PrireRel-TV-update.apk"
                  : OpenableColumns.SIZE.equals ( columns [ i ] ) ? apk ( getContext () ).length () : null;
      }
      cursor.addRow ( row );
      return cursor;
   }

   @Override public ParcelFileDescriptor openFile ( Uri uri, String mode ) throws FileNotFoundException
   {
      check ( uri );
      // Only the exact mode "r" is accepted; "rw" or "w" are refused.
      if ( !"r".equals ( mode ) ) throw new FileNotFoundException ( "Read only" );
      return ParcelFileDescriptor.open ( apk ( getContext () ), ParcelFileDescriptor.MODE_READ_ONLY );
   }

   /**
    * Writes through the provider are not supported and throw.
    */
   @Override public Uri insert ( Uri uri, ContentValues values ) { throw new UnsupportedOperationException (); }
   @Override public int update ( Uri uri, ContentValues values, String where, String [] args ) { throw new UnsupportedOperationException (); }
   @Override public int delete ( Uri uri, String where, String [] args ) { throw new UnsupportedOperationException (); }
}
