/*
 * Runs an in-app update flow inside a dialog. It fetches a small release description and compares
 * its version code with the installed app. If the release is newer, it downloads the APK on a
 * background thread while hashing it, then checks the size, SHA-256, package, version and signer.
 * It then moves the file to the fixed path served by UpdateApkProvider and hands that URI to the
 * system installer. The positive button acts on the ready and release fields: install when a
 * verified file exists, download when a newer release is known, otherwise check. Workers report
 * back only through post, which drops their results once the dialog is closed or cancelled.
 */
package com.prirerel.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

final class TvUpdater
{
   private final Activity owner;
   private AlertDialog dialog;
   private TextView status;
   private ProgressBar progress;
   /**
    * Newer release found by the last check; non-null while ready is false means the next button
    * press downloads it.
    */
   private TvUpdateManifest release;
   /**
    * Written on the UI thread by the dismiss listener and close, and read by worker threads
    * between chunks, hence volatile; true makes workers abort and post discard their callbacks.
    */
   private volatile boolean cancelled;
   /**
    * Set by work before a thread starts and cleared by the worker or failed before its final post;
    * message disables the positive button while it is true.
    */
   private boolean busy;
   /**
    * True once a verified APK sits at UpdateApkProvider.apk, so show can go straight to the
    * install prompt on a later opening.
    */
   private boolean ready;

   TvUpdater ( Activity owner ) { this.owner = owner; }

   /**
    * Returning early while visible avoids stacking dialogs; each call builds fresh status and
    * progress views, which later callbacks write to.
    */
   void show ()
   {
      if ( dialog != null && dialog.isShowing () ) return;
      LinearLayout body = new LinearLayout ( owner );
      body.setOrientation ( LinearLayout.VERTICAL );
      // 24dp in pixels; e.g. density 2.0 gives 48px side padding, 24px top and bottom, and a
      // 48px-high progress bar.
      int pad = (int) ( 24 * owner.getResources ().getDisplayMetrics ().density );
      body.setPadding ( pad, pad / 2, pad, pad / 2 );
      status = new TextView ( owner );
      status.setTextSize ( 19 );
      status.setTextColor ( Color.rgb ( 25, 39, 59 ) );
      body.addView ( status );
      progress = new ProgressBar ( owner, null, android.R.attr.progressBarStyleHorizontal );
      body.addView ( progress, new LinearLayout.LayoutParams ( ViewGroup.LayoutParams.MATCH_PARENT, pad ) );
      // The positive button gets a null listener here so AlertDialog does not dismiss on press;
      // the real listener is attached in onShow, once getButton returns the button.
      dialog = new AlertDialog.Builder ( owner )
               .setTitle ( "PrireRel TV · App update" )
               .setView ( body )
               .setPositiveButton ( "Check for update", null )
               .setNegativeButton ( "Close", null )
               .create ();
      // Any dismissal, Close or back included, flags running workers to stop.
      dialog.setOnDismissListener ( d -> cancelled = true );
      dialog.setOnShowListener ( d -> dialog.getButton ( AlertDialog.BUTTON_POSITIVE ).setOnClickListener ( v -> {
         if ( ready ) install ();
         else if ( release != null ) download ();
         else check ();
      } ) );
      // Reset because an earlier dismissal of a previous dialog left it true.
      cancelled = false;
      dialog.show ();
      // A verified file from an earlier run is reused only if the file still exists in the cache;
      // otherwise a fresh check starts.
      if ( ready && UpdateApkProvider.apk ( owner ).isFile () ) ready ();
      else check ();
   }

   private void post ( Runnable action )
   {
      // Drops the action if the activity is finishing, the dialog is gone or hidden, or the flow
      // was cancelled, so views of a closed dialog are never touched.
      owner.runOnUiThread ( () -> { if ( !owner.isFinishing () && dialog != null && dialog.isShowing () && !cancelled ) action.run (); } );
   }

   private void message ( String text, String button )
   {
      status.setText ( text );
      dialog.getButton ( AlertDialog.BUTTON_POSITIVE ).setText ( button );
      // Callers clear busy before calling this on completion so the button comes back enabled.
      dialog.getButton ( AlertDialog.BUTTON_POSITIVE ).setEnabled ( !busy );
   }

   private void work ( String text, Runnable task )
   {
      // Ignores calls while a task runs; each task must end by clearing busy, or no later task can
      // start.
      if ( busy ) return;
      busy = true; cancelled = false; progress.setIndeterminate ( true ); message ( text, "Please wait…" );
      new Thread ( task, "PrireRel-TV-update" ).start ();
   }

   private HttpsURLConnection connect ( String url ) throws Exception
   {
      HttpsURLConnection c = (HttpsURLConnection) new URL ( url ).openConnection ();
      // Redirects are not followed, so any 3xx reply fails the 200 test below and becomes an
      // IOException.
      c.setInstanceFollowRedirects ( false ); c.setConnectTimeout ( 10000 ); c.setReadTimeout ( 20000 );
      // Identity encoding keeps the body uncompressed, which the byte-count check against the
      // manifest size relies on.
      c.setRequestProperty ( "Accept-Encoding", "identity" ); c.setUseCaches ( false );
      if ( c.getResponseCode () != 200 )
      {
         c.disconnect ();
         throw new IOException ( "Update service unavailable" );
      }
      return c;
   }

   private int installed () throws Exception
   {
      return owner.getPackageManager ().getPackageInfo ( owner.getPackageName (), 0 ).versionCode;
   }

   private void check ()
   {
      // Cleared first so the button falls back to check if this attempt fails.
      release = null; ready = false;
      work ( "Checking updates.example for the latest TV app…", () -> {
         try
         {
            HttpsURLConnection c = connect ( "https://updates.example/downloads/tv/update.json" );
            byte [] data;
            try ( InputStream in = c.getInputStream (); ByteArrayOutputStream out = new ByteArrayOutputStream () )
            {
               // Reads 2 KB chunks and rejects bodies over 32 KB; e.g. 31,000 bytes held plus a
               // 2,048-byte read gives 33,048 > 32,768 and aborts.
               byte [] b = new byte [ 2048 ]; int n;
               while ( ( n = in.read ( b ) ) != -1 )
               {
                  // The InterruptedIOException lands in the catch below, whose failed post is
                  // dropped because cancelled is set.
                  if ( cancelled ) throw new InterruptedIOException ();
                  if ( out.size () + n > 32768 ) throw new IOException ();
                  out.write ( b, 0, n );
               }
               data = out.toByteArray ();
            }
            finally { c.disconnect (); }
            TvUpdateManifest next = new TvUpdateManifest ( new String ( data, StandardCharsets.UTF_8 ) );
            int current = installed ();
            // Cleared on the worker thread before posting so message re-enables the button.
            busy = false;
            post ( () -> {
               progress.setIndeterminate ( false ); progress.setProgress ( 0 );
               // Equal or lower version codes count as up to date; release stays null, so the next
               // press checks again.
               if ( next.versionCode <= current )
               {
                  message ( "PrireRel TV is up to date.\nInstalled version: " + version (), "Check again" );
               }
               else
               {
                  release = next;
                  message ( "Version " + next.version + " is available.\nDownload and install here. Your TV pairing will be kept.", "Download update" );
               }
            } );
         }
         catch ( Exception e )
         {
            failed ( "Could not check for updates. Check the TV internet connection, then retry." );
         }
      } );
   }

   private String version ()
   {
      try { return owner.getPackageManager ().getPackageInfo ( owner.getPackageName (), 0 ).versionName; }
      catch ( Exception ignored ) { return "current"; }
   }

   private void download ()
   {
      // Copied into a local because check sets the field to null before work refuses to start,
      // which can happen while this thread runs.
      TvUpdateManifest m = release;
      work ( "Downloading PrireRel TV " + m.version + "…", () -> {
         File temporary = null;
         try
         {
            // A unique temporary name keeps a partial download from ever taking the verified
            // file's name.
            temporary = File.createTempFile ( "tv-update-", ".download", owner.getCacheDir () );
            HttpsURLConnection c = connect ( m.url );
            MessageDigest digest = MessageDigest.getInstance ( "SHA-256" );
            // Starting at -1 makes the first chunk always post a progress update.
            long total = 0; int lastPercent = -1;
            try ( InputStream in = c.getInputStream (); FileOutputStream out = new FileOutputStream ( temporary ) )
            {
               byte [] b = new byte [ 16384 ]; int n;
               while ( ( n = in.read ( b ) ) != -1 )
               {
                  if ( cancelled ) throw new InterruptedIOException ();
                  total += n;
                  // Aborts as soon as the stream passes the announced size; a byte count of 0
                  // makes the first chunk fail here, so the division below never sees zero.
                  if ( total > m.bytes ) throw new IOException ( "Unexpected APK size" );
                  digest.update ( b, 0, n ); out.write ( b, 0, n );
                  // E.g. 1,250,000 of 5,000,000 bytes gives 25; a post happens only when the whole
                  // percent changes.
                  int percent = (int) ( total * 100 / m.bytes );
                  if ( percent != lastPercent )
                  {
                     lastPercent = percent;
                     post ( () -> { progress.setIndeterminate ( false ); progress.setProgress ( percent ); status.setText ( "Downloading update · " + percent + "%" ); } );
                  }
               }
               // Forces the data to disk before the file is verified and renamed.
               out.getFD ().sync ();
            }
            finally { c.disconnect (); }
            // A short stream ends the loop normally, so the exact size is checked here; hex yields
            // lowercase, so the manifest hash must be lowercase to match.
            if ( total != m.bytes || !hex ( digest.digest () ).equals ( m.sha256 ) ) throw new IOException ( "Download verification failed" );
            validateApk ( temporary, m );
            // Checked again before touching the verified file, so a dismissal during verification
            // leaves any previous file in place.
            if ( cancelled ) throw new InterruptedIOException ();
            File ready = UpdateApkProvider.apk ( owner );
            // A failed delete or rename aborts, and the catch then removes the temporary file.
            if ( ready.exists () && !ready.delete () ) throw new IOException ();
            if ( !temporary.renameTo ( ready ) ) throw new IOException ();
            // this.ready names the field because the local ready File shadows it.
            busy = false; this.ready = true;
            post ( () -> ready () );
         }
         catch ( Exception e )
         {
            if ( temporary != null ) temporary.delete ();
            failed ( "Download could not be verified. Please retry. The current app is unchanged." );
         }
      } );
   }

   // The downloaded APK must be this package, the announced newer version, and signed by the same single signer.
   private void validateApk ( File file, TvUpdateManifest manifest ) throws Exception
   {
      PackageManager packageManager = owner.getPackageManager ();
      // Reads the archive's package data and signatures without installing it; null means the file
      // is not a parsable APK.
      PackageInfo download = packageManager.getPackageArchiveInfo ( file.getPath (), PackageManager.GET_SIGNATURES );
      PackageInfo installed = packageManager.getPackageInfo ( owner.getPackageName (), PackageManager.GET_SIGNATURES );
      if ( download == null || !owner.getPackageName ().equals ( download.packageName )
           || download.versionCode != manifest.versionCode || download.versionCode <= installed.versionCode
           || !manifest.version.equals ( download.versionName )
           || !sameSigner ( download.signatures, installed.signatures ) ) throw new IOException ( "App identity mismatch" );
   }

   static boolean sameSigner ( Signature [] first, Signature [] second )
   {
      // Needs exactly one signature on each side; an APK with two signers fails even when one
      // matches. Certificates are compared by their encoded bytes.
      return first != null && second != null && first.length == 1 && second.length == 1
             && Arrays.equals ( first [ 0 ].toByteArray (), second [ 0 ].toByteArray () );
   }

   private void ready ()
   {
      // busy is already false when this runs, so message enables the button as Install update.
      progress.setIndeterminate ( false ); progress.setProgress ( 100 );
      message ( "Update verified and ready.\nSelect Install update, then confirm Install on the Android screen. Reopen PrireRel TV after installation.", "Install update" );
   }

   private void install ()
   {
      if ( busy || !ready ) return;
      // Without the user-granted install-unknown-apps permission, the user is sent to that
      // settings screen and must press Install update again after returning.
      if ( !owner.getPackageManager ().canRequestPackageInstalls () )
      {
         new AlertDialog.Builder ( owner ).setTitle ( "Allow PrireRel TV updates" )
               .setMessage ( "Android needs permission to install an update from PrireRel TV. Enable ‘Allow from this source’, return here, then select Install update." )
               .setNegativeButton ( "Later", null )
               .setPositiveButton ( "Open Android settings", (d, w) -> {
                  try { owner.startActivity ( new Intent ( Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse ( "package:" + owner.getPackageName () ) ) ); }
                  catch ( ActivityNotFoundException e ) { message ( "Open TV Settings → Apps → Special app access → Install unknown apps → PrireRel TV. Then return here.", "Install update" ); }
               } ).show ();
         return;
      }
      try
      {
         // The installer reads the APK through the provider's fixed URI; the read flag and the
         // clip data carry the read grant to the installer activity.
         Intent intent = new Intent ( Intent.ACTION_INSTALL_PACKAGE )
               .setDataAndType ( UpdateApkProvider.URI, "application/vnd.android.package-archive" )
               .addFlags ( Intent.FLAG_GRANT_READ_URI_PERMISSION );
         intent.setClipData ( ClipData.newRawUri ( "PrireRel TV update", UpdateApkProvider.URI ) );
         owner.startActivity ( intent );
      }
      catch ( ActivityNotFoundException | SecurityException e ) { message ( "Android could not open the installer. Check TV installation permissions and try again.", "Install update" ); }
   }

   private void failed ( String text )
   {
      // May run on a worker thread; only the view changes go through post.
      busy = false;
      post ( () -> { progress.setIndeterminate ( false ); progress.setProgress ( 0 ); message ( text, "Retry" ); } );
   }

   /**
    * Two lowercase hex digits per byte, e.g. bytes 0x0A and 0xFF give "0aff"; a 32-byte SHA-256
    * gives 64 characters.
    */
   static String hex ( byte [] data )
   {
      StringBuilder out = new StringBuilder ();
      for ( byte b : data ) out.append ( String.format ( Locale.ROOT, "%02x", b ) );
      return out.toString ();
   }

   void close ()
   {
      // Set before dismissing so workers stop even when the dialog is not showing.
      cancelled = true;
      if ( dialog != null ) dialog.dismiss ();
   }
}
