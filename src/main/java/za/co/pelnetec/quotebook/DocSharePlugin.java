/*
 * Exposes four bridge methods to the web layer. Each one takes a base64 payload, writes it into a
 * "shared" folder under the app cache through writeSharedFile, and hands the resulting content URI
 * to another app through an intent. Every method resolves the call with an empty object once
 * startActivity returns, so a resolve means the intent was launched, not that the user finished
 * sharing. Any thrown step becomes a rejection with a message. The same URI is also set as
 * ClipData with a read-grant flag so the receiving app can open it.
 */
package za.co.pelnetec.quotebook;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

@CapacitorPlugin(name = "DocShare")
public class DocSharePlugin extends Plugin {

    /**
     * Replaces any character outside letters, digits, dot, underscore and hyphen with an
     * underscore, so "Quote #12.pdf" becomes "Quote__12.pdf", and an existing file with that
     * cleaned name is overwritten. The URI authority is the package name plus ".fileprovider".
     * Malformed base64 or a file that provider does not cover throws, and callers turn that into a
     * rejection.
     */
    private Uri writeSharedFile(String fileName, String base64) throws Exception {
        File dir = new File(getContext().getCacheDir(), "shared");
        // If the folder cannot be created, opening the output stream below throws instead.
        dir.mkdirs();
        File f = new File(dir, fileName.replaceAll("[^A-Za-z0-9._-]", "_"));
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
        return FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", f);
    }

    @PluginMethod
    public void whatsapp(PluginCall call) {
        try {
            String phone = call.getString("phone", "");
            String text = call.getString("text", "");
            Uri uri = writeSharedFile(call.getString("fileName", "document.pdf"), call.getString("base64", ""));
            // Try WhatsApp (consumer) then WhatsApp Business
            String[] packages = new String[] { "com.whatsapp", "com.whatsapp.w4b" };
            // Packages are tried in order. The first whose activity starts resolves the call and
            // returns, while ActivityNotFoundException moves on to the next, so the rejection
            // after the loop means neither started.
            for (String pkg : packages) {
                Intent wa = new Intent(Intent.ACTION_SEND);
                wa.setType("application/pdf");
                wa.putExtra(Intent.EXTRA_STREAM, uri);
                wa.setClipData(ClipData.newRawUri("", uri));
                wa.putExtra(Intent.EXTRA_TEXT, text);
                // An empty phone sends no jid extra. A given number is appended exactly as passed,
                // with no removal of spaces or plus signs.
                if (phone != null && !phone.isEmpty()) {
                    // WhatsApp honours a direct-chat target via "jid" (number@s.whatsapp.net)
                    wa.putExtra("jid", phone + "@s.whatsapp.net");
                }
                wa.setPackage(pkg);
                wa.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    getContext().startActivity(wa);
                    call.resolve(new JSObject());
                    return;
                } catch (ActivityNotFoundException ignored) { /* try next */ }
            }
            call.reject("WhatsApp not installed");
        } catch (Exception e) {
            call.reject("Could not open WhatsApp: " + e.getMessage());
        }
    }

    @PluginMethod
    public void shareFile(PluginCall call) {
        // Generic share / save-to sheet for any file.
        try {
            // Falls back to "records.zip" and "application/zip" when fileName or mime are absent,
            // and the mime value is passed through unchecked.
            Uri uri = writeSharedFile(call.getString("fileName", "records.zip"), call.getString("base64", ""));
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(call.getString("mime", "application/zip"));
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.setClipData(ClipData.newRawUri("", uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The read grant is set on both the inner intent and the chooser so the permission
            // reaches whichever target the user picks.
            Intent chooser = Intent.createChooser(send, "Save or send");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(chooser);
            call.resolve(new JSObject());
        } catch (Exception e) {
            call.reject("Could not share file: " + e.getMessage());
        }
    }

    @PluginMethod
    public void viewPdf(PluginCall call) {
        // Open the PDF in any installed viewer.
        try {
            Uri uri = writeSharedFile(call.getString("fileName", "document.pdf"), call.getString("base64", ""));
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(uri, "application/pdf");
            view.setClipData(ClipData.newRawUri("", uri)); // embed the data so the viewer can grant-read it
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(view);
            call.resolve(new JSObject());
        } catch (ActivityNotFoundException e) {
            call.reject("No PDF viewer found");
        } catch (Exception e) {
            call.reject("Could not open the PDF: " + e.getMessage());
        }
    }

    @PluginMethod
    public void email(PluginCall call) {
        try {
            Uri uri = writeSharedFile(call.getString("fileName", "document.pdf"), call.getString("base64", ""));
            Intent email = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that declare handling that type.
            email.setType("message/rfc822");
            // The single "to" value becomes a one-element recipient array, so an absent value
            // yields an array holding an empty string.
            email.putExtra(Intent.EXTRA_EMAIL, new String[] { call.getString("to", "") });
            email.putExtra(Intent.EXTRA_SUBJECT, call.getString("subject", ""));
            email.putExtra(Intent.EXTRA_TEXT, call.getString("text", ""));
            email.putExtra(Intent.EXTRA_STREAM, uri);
            email.setClipData(ClipData.newRawUri("", uri));
            email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(email, "Send with");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(chooser);
            call.resolve(new JSObject());
        } catch (ActivityNotFoundException e) {
            call.reject("No email app found");
        } catch (Exception e) {
            call.reject("Could not open email: " + e.getMessage());
        }
    }
}
