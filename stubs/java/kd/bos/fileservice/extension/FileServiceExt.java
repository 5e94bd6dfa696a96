package kd.bos.fileservice.extension;

import java.io.InputStream;

/** Stand-in for the host platform's file service extension point: path mapping, content check and save hook. */
public interface FileServiceExt {

    /** Maps a stored path or a hidden id to the real storage path. */
    String getRealPath(String pathOrId);

    /** Checks the content about to be stored; answers the stream to store. */
    InputStream checkFile(InputStream in, String fileName);

    /** Called after a file is stored at {@code path}; answers the url handed to the client. */
    String save(String path);
}
