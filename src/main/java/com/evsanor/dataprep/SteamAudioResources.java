/*
 * Rebuilds 63 audio clips and their asset headers by reading a fixed-layout binary plan, locating
 * one asset file and one resource file inside a Steam ZIP, and copying each clip's byte range out
 * of the resource in one streaming pass. Every input is bounded in size and checked with SHA-256:
 * the base OBB and plan against fixed values, the Steam files against hashes carried in the plan,
 * and each rebuilt clip and header against per-clip hashes. restore returns the results in memory;
 * restoreToDirectory writes them into a staging directory beside the destination and moves it into
 * place only after each written file reads back identically.
 */
package com.evsanor.dataprep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Restores the audio clips and their asset metadata from a Linux or Windows
 * Steam build, checked against a compatible base OBB and an audio plan.
 */
public final class SteamAudioResources {
    private static final String BASE_SHA =
            "ca36181d234fe22d0d565bd2bc199d7fab1be4e880e3276083b43c071f66716d";
    private static final String PLAN_SHA =
            "ae6023707a925ce13f6b222adcc691906f0e161c4d47c026a7ddf0fdad4c206a";
    /**
     * Exact size the resource entry must have; every clip offset must leave room for the clip
     * below this bound.
     */
    private static final long RESOURCE_SIZE = 60_845_700L;
    /**
     * Per-clip record decoded from the plan; linux and windows are byte offsets into the resource,
     * and filled counts the bytes copied so far, which must reach size.
     */
    private static final class Clip {
        String name; byte[] templateHash, assetHash, audioHash, audio;
        long linux, windows; int size, oldSize, templateSize, paddingSize, filled;
    }
    /**
     * Accepts either of two fixed SHA-256 hex values for the base OBB.
     */
    private static boolean compatibleBaseHash(String value) {
        return value.equals(BASE_SHA) || value.equals(
                "f0bb1f860804e25687085bca64a4554fc292bd03129eb0bb2303a277da52e003");
    }
    /**
     * SHA-256 is an algorithm every JDK must provide, so a missing one is treated as impossible.
     */
    private static MessageDigest digest() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch(NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }
    private static byte[] hash(byte[] data) { return digest().digest(data); }
    /**
     * Lowercase hex, two characters per byte, matching the form of the hash constants.
     */
    private static String hex(byte[] data) {
        char[] h="0123456789abcdef".toCharArray(),c=new char[data.length*2];
        for(int i=0;i<data.length;i++){ int v=data[i]&255; c[i*2]=h[v>>>4]; c[i*2+1]=h[v&15]; }
        return new String(c);
    }
    /**
     * Reads to end of stream and fails once more than max bytes arrive; with max 10 and chunks of
     * 6 and 5, the second chunk fails because 5 > 10-6. Zero-length reads are skipped.
     */
    private static byte[] read(InputStream in,int max) throws IOException {
        ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] b=new byte[65536]; int n,total=0;
        while((n=in.read(b))!=-1){if(n==0)continue; if(n>max-total)throw new IOException("input too large"); out.write(b,0,n); total+=n;}
        return out.toByteArray();
    }
    private static byte[] file(File f,int max) throws IOException { try(InputStream in=new FileInputStream(f)){return read(in,max);} }
    /**
     * Rejects directory entries, unknown sizes and sizes over max, then requires the bytes read to
     * equal the declared size.
     */
    private static byte[] entry(ZipFile z,ZipEntry e,int max) throws IOException {
        if(e==null||e.isDirectory()||e.getSize()<0||e.getSize()>max)throw new IOException("invalid ZIP entry");
        try(InputStream in=z.getInputStream(e)){byte[] r=read(in,max);if(r.length!=e.getSize())throw new IOException("truncated ZIP entry");return r;}
    }
    private static byte[] bytes(DataInputStream in,int n) throws IOException { byte[] r=new byte[n]; in.readFully(r); return r; }
    /**
     * Returns the prefix before file, "" for a bare name, or null for no match. For example,
     * "game/Dorritia_Data/sharedassets1.assets" gives "game/Dorritia_Data/".
     */
    private static String rootFor(String name, String file) {
        if(name.equals(file))return "";
        String d="Dorritia_Data/"+file;
        if(!name.equals(d)&&!name.endsWith("/"+d))return null;
        return name.substring(0,name.length()-file.length());
    }
    /**
     * Streams the entry through SHA-256 without buffering it and requires exactly expected bytes.
     */
    private static byte[] digestEntry(ZipFile z, ZipEntry e, long expected) throws IOException {
        if(e==null||e.isDirectory()||e.getSize()!=expected)throw new IOException("invalid source entry");
        MessageDigest d=digest(); byte[] b=new byte[65536]; long total=0;
        try(InputStream in=z.getInputStream(e)){int n;while((n=in.read(b))!=-1){if(n==0)continue; if(n>expected-total)throw new IOException("source too large"); d.update(b,0,n); total+=n;}}
        if(total!=expected)throw new IOException("truncated source");
        return d.digest();
    }
    /**
     * Reads eight bytes at o in either byte order; an offset that would run past the array throws
     * instead of indexing out of range.
     */
    private static long get64(byte[] b,int o,boolean little) throws IOException {
        if(o<0||o>b.length-8)throw new IOException("invalid metadata offset"); long r=0;
        for(int i=0;i<8;i++)r|=(long)(b[o+i]&255)<<(little?8*i:8*(7-i));
        return r;
    }
    /**
     * Has no bounds check; restore only calls it at offsets get64 has already accepted on a
     * shorter array.
     */
    private static void put64(byte[] b,int o,long v,boolean little) {
        for(int i=0;i<8;i++)b[o+i]=(byte)(v>>>(little?8*i:8*(7-i)));
    }

    /** Returns the restored files by name: each clip's asset and its resource. */
    public static Map<String,byte[]> restore(File baseObb, File steamZip, File planFile)
            throws IOException {
        // The base OBB is read fully, up to 16 MiB, only to hash it; it is opened again as a ZIP
        // below.
        if(!baseObb.isFile()||baseObb.length()>16_777_216L||!compatibleBaseHash(hex(hash(file(baseObb,16_777_216)))))
            throw new IOException("incompatible base OBB");
        byte[] planBytes=file(planFile,1_048_576);
        if(!hex(hash(planBytes)).equals(PLAN_SHA)) throw new IOException("incompatible audio plan");
        if(!steamZip.isFile()||steamZip.length()<=0||steamZip.length()>1_073_741_824L)
            throw new IOException("invalid Steam ZIP size");
        List<Clip> clips=new ArrayList<>(); long total=0;
        // All three sources close on any exit, including every validation failure.
        try(ZipFile baseZip=new ZipFile(baseObb); ZipFile zip=new ZipFile(steamZip);
            DataInputStream in=new DataInputStream(new ByteArrayInputStream(planBytes))) {
            // Plan header: an eight-byte magic and a clip count that must be 63, followed by
            // 32-byte hashes for the Linux asset and resource, then the Windows asset and
            // resource.
            if(!Arrays.equals(bytes(in,8),new byte[]{79,66,83,65,85,48,48,49})||in.readInt()!=63)
                throw new IOException("invalid audio plan");
            byte[] linuxSourceHash=bytes(in,32), linuxResourceHash=bytes(in,32);
            byte[] windowsSourceHash=bytes(in,32), windowsResourceHash=bytes(in,32);
            Set<String> names=new HashSet<>();
            for(int i=0;i<63;i++){
                Clip c=new Clip(); c.name=new String(bytes(in,32),"US-ASCII");
                c.linux=in.readLong(); c.windows=in.readLong(); c.size=in.readInt();
                c.oldSize=in.readInt(); c.templateSize=in.readInt(); c.paddingSize=in.readInt();
                c.templateHash=bytes(in,32); c.assetHash=bytes(in,32); c.audioHash=bytes(in,32);
                // A record is rejected unless its name is 32 lowercase hex characters and unique,
                // its sizes are in range, its padding is 0 or 4, and both offsets keep the whole
                // clip inside the resource; comparing against RESOURCE_SIZE-c.size avoids overflow
                // from adding the offset.
                if(!c.name.matches("[0-9a-f]{32}")||!names.add(c.name)||c.size<=0||c.size>8_388_608
                        ||c.oldSize<=0||c.templateSize<40||c.templateSize>4096
                        ||(c.paddingSize!=0&&c.paddingSize!=4)||c.linux<0||c.windows<0
                        ||c.linux>RESOURCE_SIZE-c.size||c.windows>RESOURCE_SIZE-c.size)
                    throw new IOException("invalid audio plan record");
                // Caps total clip memory at 20 MiB before each buffer is allocated.
                total+=c.size; if(total>20_971_520)throw new IOException("audio limit exceeded");
                c.audio=new byte[c.size]; clips.add(c);
            }
            // The plan must end exactly after the 63 records.
            if(in.read()!=-1)throw new IOException("trailing audio plan data");
            Set<String> stored=new HashSet<>(); String baseRoot=null, resourceRoot=null;
            ZipEntry base=null, resource=null; Enumeration<? extends ZipEntry> en=zip.entries();
            while(en.hasMoreElements()){
                ZipEntry e=en.nextElement(); String n=e.getName();
                // Names that are absolute, contain backslashes or colons, repeat, or come after
                // 20,000 entries are refused; empty, . and .. segments are refused next.
                if(stored.size()>=20_000||n.startsWith("/")||n.indexOf('\\')>=0||n.indexOf(':')>=0||
                        !stored.add(n))throw new IOException("unsafe or duplicate ZIP entry");
                for(String part:n.split("/"))if(part.isEmpty()||part.equals(".")||part.equals(".."))
                    throw new IOException("unsafe ZIP path");
                // Each of the two files may appear once, bare or under a Dorritia_Data/ directory,
                // and both must share the same prefix.
                String r=rootFor(n,"sharedassets1.assets");
                if(r!=null&&(base!=null))throw new IOException("multiple asset roots");
                if(r!=null){baseRoot=r;base=e;}
                r=rootFor(n,"sharedassets1.resource");
                if(r!=null&&(resource!=null))throw new IOException("multiple resource roots");
                if(r!=null){resourceRoot=r;resource=e;}
            }
            if(base==null||resource==null||!baseRoot.equals(resourceRoot))
                throw new IOException("missing or conflicting Steam data");
            // The asset's exact size selects which platform's offsets and hashes apply; any other
            // size is refused.
            boolean linux=base.getSize()==56_239_204L;
            if(!linux&&base.getSize()!=50_251_684L)throw new IOException("unsupported Steam asset");
            if(!MessageDigest.isEqual(digestEntry(zip,base,base.getSize()),linux?linuxSourceHash:windowsSourceHash))
                throw new IOException("Steam asset checksum differs");
            if(resource.isDirectory()||resource.getSize()!=RESOURCE_SIZE)
                throw new IOException("invalid resource size");
            MessageDigest d=digest(); byte[] b=new byte[65536];
            long pos=0;
            // One pass both hashes the resource and copies clip bytes, so the copied clips count
            // only once the whole-resource hash matches below.
            try(InputStream resIn=zip.getInputStream(resource)){
                int r;
                while((r=resIn.read(b))!=-1){
                    if(r==0)continue;
                    if(r>RESOURCE_SIZE-pos)throw new IOException("resource exceeds limit");
                    d.update(b,0,r);
                    // Copy the part of each clip that falls inside this chunk.
                    for(Clip c:clips){
                        // Intersects the clip's range with this chunk; a clip at 100 of size 50
                        // and a chunk at pos 120 give start 120 and end 150, copying 30 bytes from
                        // chunk offset 0 to clip offset 20.
                        long clipStart=linux?c.linux:c.windows, start=Math.max(clipStart,pos),
                                end=Math.min(clipStart+c.size,pos+r);
                        if(start<end){
                            int n=(int)(end-start);
                            System.arraycopy(b,(int)(start-pos),c.audio,(int)(start-clipStart),n);
                            c.filled+=n;
                        }
                    }
                    pos+=r;
                }
            }
            if(pos!=RESOURCE_SIZE||!MessageDigest.isEqual(d.digest(),linux?linuxResourceHash:windowsResourceHash))
                throw new IOException("Steam resource checksum differs");
            Map<String,byte[]> result=new LinkedHashMap<>();
            for(Clip c:clips){
                // Each clip must be completely filled, begin with the characters F, S, B, 5, and
                // match its hash from the plan.
                if(c.filled!=c.size||c.audio.length<4||c.audio[0]!='F'||c.audio[1]!='S'||
                        c.audio[2]!='B'||c.audio[3]!='5'||!MessageDigest.isEqual(hash(c.audio),
                        c.audioHash))throw new IOException("audio payload differs");
                // The template header comes from the base OBB under assets/bin/Data/ and is at
                // most 4096 bytes; its big-endian field at offset 24 must equal its length, and
                // the little-endian field 12 bytes from the end must hold the old clip size.
                byte[] asset=entry(baseZip,baseZip.getEntry("assets/bin/Data/"+c.name),4096);
                if(asset.length!=c.templateSize||!MessageDigest.isEqual(
                        hash(asset),c.templateHash)||get64(asset,24,false)!=asset.length
                        ||get64(asset,asset.length-12,true)!=c.oldSize)
                    throw new IOException("audio template differs");
                // Pads with zeros, rewrites both fields for the new length and clip size, then
                // checks the result against the plan's asset hash.
                byte[] out=Arrays.copyOf(asset,asset.length+c.paddingSize);
                put64(out,24,out.length,false); put64(out,asset.length-12,c.size,true);
                if(!MessageDigest.isEqual(hash(out),c.assetHash))
                    throw new IOException("audio metadata differs");
                // The header is keyed by the clip name and the audio by the name plus .resource,
                // so 63 clips give 126 entries in plan order.
                result.put(c.name,out); result.put(c.name+".resource",c.audio);
            }
            return result;
        }
    }

    /** Publishes files into a new directory, staged in a temporary directory and then moved. */
    public static void restoreToDirectory(File baseObb, File steamZip, File planFile,
                                           File destination) throws IOException {
        // The destination must not exist yet and its parent must be an existing directory, so the
        // later move creates it.
        Path dest=destination.toPath().toAbsolutePath(), parent=dest.getParent();
        if(parent==null||!Files.isDirectory(parent)||Files.exists(dest,LinkOption.NOFOLLOW_LINKS))
            throw new IOException("output must be a new directory");
        // Restoring before the staging directory is created leaves nothing on disk when validation
        // fails.
        Map<String,byte[]> values=restore(baseObb,steamZip,planFile);
        Path temp=Files.createTempDirectory(parent,".evsanor-audio-");
        try{
            for(Map.Entry<String,byte[]> e:values.entrySet()){
                Path p=temp.resolve(e.getKey());
                // CREATE_NEW refuses to overwrite, and each file is read back and compared by
                // hash.
                Files.write(p,e.getValue(),StandardOpenOption.CREATE_NEW,StandardOpenOption.WRITE);
                if(!MessageDigest.isEqual(hash(file(p.toFile(),8_388_608)),hash(e.getValue())))
                    throw new IOException("staged audio differs");
            }
            // Moving the staged directory publishes all files together; without REPLACE_EXISTING
            // the move fails if dest has appeared in the meantime.
            Files.move(temp,dest);
        } finally {
            // After a successful move temp no longer exists; otherwise only the known file names
            // and the directory itself are removed.
            if(Files.exists(temp,LinkOption.NOFOLLOW_LINKS)){
                for(String n:values.keySet())Files.deleteIfExists(temp.resolve(n));
                Files.deleteIfExists(temp);
            }
        }
    }

    private SteamAudioResources(){}
}
