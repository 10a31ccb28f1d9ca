/*
 * Keeps the activation key as ActivationKey.xml in the directory given by Utils.getDataDirectory.
 * getKey reads and parses that file, first copying it from Context.getFilesDir() when only that
 * location has it; read, copy and parse errors are logged or printed and give null. setKey writes
 * the key's raw text, or deletes the file when given null, and reports write failures as
 * StorageException.
 */
package ru.norrezo.wmsmobile.activation;

import android.content.Context;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import ru.norrezo.wmsmobile.R;
import ru.norrezo.wmsmobile.common.Utils;
import ru.norrezo.wmsmobile.exception.FormatException;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;

public final class InternalActivationKeyStorage implements IActivationKeyStorage {

    private final String FILE_NAME = "ActivationKey.xml";

    private Context _context;

    public InternalActivationKeyStorage(Context context) {
        this._context = context;
    }

    @Override
    public ActivationKey getKey() {

        File file = new File(Utils.getDataDirectory(_context), FILE_NAME);
        // A missing file, or a directory with that name, counts as no key in the data directory,
        // so the files-directory location is checked next.
        if ( file.isDirectory() || !file.exists() ) {
            File oldPathFile = new File(_context.getFilesDir(), FILE_NAME);
            if ( !oldPathFile.exists() || oldPathFile.isDirectory() ) return null; // не существует и там, и там
            else {
                try {
                    // The third argument keeps the file's modification date, and the source file
                    // stays in place.
                    FileUtils.copyFile(oldPathFile, file, true);
                    file = new File(Utils.getDataDirectory(_context), FILE_NAME);
                } catch ( IOException e ) {
                    e.printStackTrace();
                    return null;
                } catch ( Exception e ) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        String keyString;
        try {
            // FileReader decodes the file with the platform default charset, and the whole file is
            // read into one string.
            keyString = IOUtils.toString(new FileReader(file));

        } catch ( IOException e ) {
            Logger.traceError(getClass(), _context.getString(R.string.activation_manager_key_file_read_error), e);
            return null;
        }

        ActivationKey key;
        try {
            // Only well-formedness is checked here; ActivationManager validates the key's content.
            key = new ActivationKey(keyString);
        } catch ( FormatException e ) {
            Logger.traceError(getClass(), _context.getString(R.string.activation_manager_key_file_format_error), e);
            return null;
        }

        return key;
    }

    @Override
    public void setKey(ActivationKey key) throws StorageException {

        File keyFile = new File(Utils.getDataDirectory(_context), FILE_NAME);

        // Null clears the key. Only the data-directory file is deleted, so a file still under
        // getFilesDir() would be copied back by the next getKey.
        if ( key == null ) {

            if ( keyFile.exists() ) keyFile.delete();

            return;
        }

        String keyString = key.toString();

        try {

            // FileWriter truncates any existing file, so afterwards the file holds exactly
            // key.toString().
            Writer writer = new FileWriter(keyFile);

            IOUtils.copy(new StringReader(keyString), writer);

            writer.close();

        } catch ( IOException e ) {

            Logger.traceError(getClass(), _context.getString(R.string.activation_manager_storage_io_error), e);
            // The error is logged and then rethrown wrapped, so the caller still sees the failure.
            throw new StorageException(e);
        }
    }
}
