/*
 * Extracts a fixed set of members from a ZIP archive into a directory, checking each one against a
 * manifest that gives its member name, target path, size and SHA-256. The first pass validates the
 * whole manifest and checks free space for the combined size before the archive is opened. The
 * second pass streams each listed entry into a ".part" sibling and verifies its length and digest
 * before renaming it into place. Archive entries that are not in the manifest are ignored, and
 * every manifest member must be found exactly once.
 */
package com.lorrorex.games;

public final class SafeZip {
    public static void extract(java.io.File z, java.io.File dir, org.json.JSONArray verified) throws Exception {
        // The manifest must hold between 1 and 512 entries, so an empty array is rejected.
        if (verified.length() < 1 || verified.length() > 512) {
            throw new java.io.IOException("Lista de extração inválida");
        }
        java.util.Map<String, org.json.JSONObject> expected = new java.util.HashMap<>();
        long total = 0;
        for (int i = 0; i < verified.length(); i++) {
            org.json.JSONObject item = verified.getJSONObject(i);
            String member = item.getString("member");
            String path = item.getString("path");
            long size = item.getLong("size");
            // Rejeita caminhos que escapariam do diretório de destino.
            Packages.child(dir, path);
            // Each size must be from 1 byte up to 4 GiB (4L << 30 = 4,294,967,296 bytes), and the
            // digest must be 64 lowercase hex characters. Because put returns the earlier mapping,
            // a member name listed twice fails here.
            if (size < 1
                    || size > (4L << 30)
                    || !item.getString("sha256").matches("[a-f0-9]{64}")
                    || expected.put(member, item) != null) {
                throw new java.io.IOException("Manifesto ZIP inválido");
            }
            // addExact throws instead of wrapping if the running total overflows.
            total = Math.addExact(total, size);
        }
        // The total must fit with 16 MiB (16,777,216 bytes) to spare. For example, two 10 MiB
        // members need at least 36 MiB free.
        if (StorageBudget.available(dir) < total + 16777216L) {
            throw new java.io.IOException("Espaço insuficiente para extrair");
        }
        java.util.Set<String> seen = new java.util.HashSet<>();
        try (java.util.zip.ZipFile file = new java.util.zip.ZipFile(z)) {
            for (java.util.Enumeration<? extends java.util.zip.ZipEntry> all = file.entries();
                    all.hasMoreElements(); ) {
                java.util.zip.ZipEntry entry = all.nextElement();
                org.json.JSONObject e = expected.get(entry.getName());
                if (e == null) continue;
                // The seen set catches the same listed name appearing twice in the archive, and
                // directory entries are never accepted for a manifest member.
                if (entry.isDirectory() || !seen.add(entry.getName())) {
                    throw new java.io.IOException("Entrada ZIP duplicada ou inválida");
                }
                java.io.File output = Packages.child(dir, e.getString("path"));
                // Data goes to a ".part" sibling, so an existing output file stays untouched until
                // the new content has been verified.
                java.io.File part = Packages.child(dir, e.getString("path") + ".part");
                output.getParentFile().mkdirs();
                long limit = e.getLong("size");
                // A medição real abaixo também impede que o arquivo supere o tamanho do manifesto.
                if (entry.getSize() != limit) throw new java.io.IOException("Tamanho ZIP divergente");
                try (java.io.InputStream in = file.getInputStream(entry);
                     java.io.FileOutputStream out = new java.io.FileOutputStream(part)) {
                    byte[] buffer = new byte[64 << 10];
                    long written = 0;
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        // The interrupt flag is checked once per 64 KiB chunk. If it is set, the
                        // ".part" file is left as it stands and the method stops.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new java.io.InterruptedIOException("Extração pausada");
                        }
                        // Free space is checked again before each chunk is written, keeping the
                        // same 16 MiB reserve.
                        if (StorageBudget.available(dir) < read + 16777216L) {
                            throw new java.io.IOException("Espaço insuficiente durante extração");
                        }
                        written += read;
                        if (written > limit) throw new java.io.IOException("Limite de extração excedido");
                        out.write(buffer, 0, read);
                    }
                    // Syncing forces the bytes to storage before the length and hash check and the
                    // rename.
                    out.getFD().sync();
                }
                // Both checks run on the file on disk, after the streams are closed.
                if (part.length() != limit
                        || !Store.sha(part).equals(e.getString("sha256"))) {
                    throw new java.io.IOException("Integridade da extração inválida");
                }
                if (output.exists() && !output.delete()) {
                    throw new java.io.IOException("Falha ao substituir extração");
                }
                if (!part.renameTo(output)) {
                    throw new java.io.IOException("Falha ao concluir extração");
                }
            }
        }
        // Every name in seen also came from expected, so equal counts mean every manifest member
        // was extracted.
        if (seen.size() != expected.size()) {
            throw new java.io.IOException("Arquivo necessário ausente no ZIP");
        }
    }
}
