/*
 * One short run through the library against the stand-in server of stubs/ApiServer.java: a form
 * upload, an update download, the hardware encoder's choice and a diagnostics bundle.
 * Run it with the JDK's source launcher on the built classes, with the flags the stand-in prints:
 *   java -cp 'target/classes:target/lib/*' FLAGS examples/Example.java FILE UPDATE_URL SHA256
 */

import com.bellaza.atcapture.dao.UpdateResp;
import com.bellaza.atcapture.main.manager.updates.UpdateFiles;
import com.bellaza.atcapture.main.recorder.recorder.HardwareEncoder;
import com.bellaza.atcapture.restclient.FormData;
import com.bellaza.atcapture.utilities.Diagnostics;
import com.bellaza.atcapture.utilities.constants.API;
import com.google.gson.Gson;

import java.io.File;
import java.util.Map;

/**
 * The example.
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        FormData form = new FormData();
        form.putString("title", "Example upload");
        form.putFile("file", new File(args[0]));
        form.addRequestListener(percent -> System.out.println("upload " + percent + "%"));
        System.out.println(form.sendRequest(API.API_URL + "videos", "POST"));

        UpdateResp update = new Gson().fromJson(new Gson().toJson(Map.of("updaterFileUrl", args[1], "checksum", args[2])),
                UpdateResp.class);
        System.out.println("update saved and verified: "
                + UpdateFiles.fetch(update, (percent, file) -> System.out.println("download " + percent + "%"), null));

        String codec = HardwareEncoder.forExport();
        System.out.println("export encoder: " + (codec == null ? "libx264 (software)" : codec + " " + HardwareEncoder.exportArgs(codec, 23, 30)));

        System.out.println("diagnostics bundle: " + Diagnostics.export(File.createTempFile("atcapture-support-", ".zip")));
        System.exit(0);
    }
}
