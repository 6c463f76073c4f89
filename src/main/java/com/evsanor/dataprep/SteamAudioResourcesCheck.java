/*
 * Command-line check that restores from the Linux and Windows ZIPs and requires identical
 * 126-entry outputs, then requires that a mixed-source ZIP and a bad plan are refused, that a
 * refused publication leaves no directory, that a successful one writes bytes equal to the
 * in-memory result, and that publishing again over the existing output fails.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;

public final class SteamAudioResourcesCheck {
    public static void main(String[] args) throws Exception {
        // Seven paths in fixed order: base OBB, the Linux, Windows and mixed ZIPs, bad plan, good
        // plan, and output directory.
        if(args.length!=7)throw new IllegalArgumentException(
                "base, Linux ZIP, Windows ZIP, mixed ZIP, bad plan, plan, output");
        File base=new File(args[0]), plan=new File(args[5]);
        Map<String,byte[]> linux=SteamAudioResources.restore(base,new File(args[1]),plan);
        Map<String,byte[]> windows=SteamAudioResources.restore(base,new File(args[2]),plan);
        if(linux.size()!=126||!linux.keySet().equals(windows.keySet()))
            throw new AssertionError("missing audio assets");
        long bytes=0;
        for(String name:linux.keySet()){
            if(!MessageDigest.isEqual(linux.get(name),windows.get(name)))
                throw new AssertionError("platform output differs: "+name);
            bytes+=linux.get(name).length;
        }
        try{
            SteamAudioResources.restore(base,new File(args[3]),plan);
            throw new AssertionError("mixed sources accepted");
        }catch(IOException expected){
            System.out.println("Rejected mixed sources: "+expected.getMessage());
        }
        try{
            SteamAudioResources.restore(base,new File(args[2]),new File(args[4]));
            throw new AssertionError("bad plan accepted");
        }catch(IOException expected){
            System.out.println("Rejected bad plan: "+expected.getMessage());
        }
        // The failing publication targets a sibling named with -bad; it must not exist beforehand,
        // so its absence afterwards shows nothing was published.
        File out=new File(args[6]), bad=new File(out.getParentFile(),out.getName()+"-bad");
        if(bad.exists())throw new IOException("bad-output test path exists");
        try{
            SteamAudioResources.restoreToDirectory(base,new File(args[3]),plan,bad);
            throw new AssertionError("mixed source published");
        }catch(IOException expected){
            if(bad.exists())throw new AssertionError("partial audio published");
        }
        SteamAudioResources.restoreToDirectory(base,new File(args[2]),plan,out);
        // Files are compared with the Windows result, which has already been shown equal to the
        // Linux one.
        for(String name:windows.keySet()){
            if(!MessageDigest.isEqual(windows.get(name),
                    Files.readAllBytes(new File(out,name).toPath())))
                throw new AssertionError("published audio differs");
        }
        try{
            // A second publication to the same path must be refused rather than replace the
            // existing directory.
            SteamAudioResources.restoreToDirectory(base,new File(args[2]),plan,out);
            throw new AssertionError("existing output replaced");
        }catch(IOException expected){}
        System.out.println("PASS: 63 audio clips and metadata, "+bytes+
                " bytes; publication and rollback");
    }
}
