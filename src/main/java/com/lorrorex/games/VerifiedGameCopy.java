/*
 * Recursively copies a file or folder tree, streaming each regular file in 64 KiB chunks, forcing
 * it to disk, then checking that the target's length and SHA-256 digest match the source. One
 * shared single-element counter adds up bytes across the whole recursion and is reported through
 * Progress against the caller's total. Thread interruption is checked before each entry and
 * between chunks, and is raised as InterruptedIOException.
 */
package com.lorrorex.games;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.util.Arrays;

final class VerifiedGameCopy {
    interface Progress {
        void update(long copied, long total);
    }

    static void copy(File source, File target, long total, long[] copied, Progress progress) throws Exception {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Migração cancelada");
        // A path whose canonical form differs from its absolute form (a symbolic link anywhere
        // along it) is refused, so links are never followed into other trees.
        if (!source.getCanonicalFile().equals(source.getAbsoluteFile())) throw new IOException("Links simbólicos não são migrados");
        if (source.isDirectory()) {
            if (!target.isDirectory() && !target.mkdirs()) throw new IOException("Falha ao criar pasta");
            File[] children = source.listFiles();
            if (children == null) throw new IOException("Origem indisponível");
            // Children already copied stay in place if a later child throws.
            for (File child : children) copy(child, new File(target, child.getName()), total, copied, progress);
            return;
        }
        long size = source.length();
        // The source is hashed before copying, so a source that changes during the copy fails the
        // later comparison.
        byte[] sourceDigest = hash(source);
        try (InputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Migração cancelada");
                output.write(buffer, 0, read);
                // copied[0] carries across all recursive calls, e.g. files of 100 and 50 bytes
                // report totals ending at 150.
                progress.update(copied[0] += read, total);
            }
            // Syncing before the streams close means the verification below reads what reached
            // storage.
            output.getFD().sync();
        }
        if (size != target.length() || !Arrays.equals(sourceDigest, hash(target))) {
            throw new IOException("Cópia não passou na verificação SHA-256");
        }
    }

    private static byte[] hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Migração cancelada");
                digest.update(buffer, 0, read);
            }
        }
        return digest.digest();
    }
}
