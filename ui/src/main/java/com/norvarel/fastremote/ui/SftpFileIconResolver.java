/*
 * Chooses an icon and a style class for an SFTP browser entry. Directories always get FOLDER. For
 * files, the stripped and lowercased name is checked first against exact-name sets and then by the
 * text after its last dot; anything unmatched falls back to FILE. Each Type pairs an icon with a
 * style class name.
 */
package com.norvarel.fastremote.ui;

import java.util.Locale;
import java.util.Set;

/** Resolves an SFTP entry icon from its name and directory flag. */
final class SftpFileIconResolver {
    /**
     * Some icons are shared: TEXT and PDF both use FILE_TEXT and differ only by style class.
     */
    enum Type {
        FOLDER(LucideIconView.Icon.FOLDER, "sftp-folder-icon"),
        FILE(LucideIconView.Icon.FILE, "sftp-file-icon"),
        TEXT(LucideIconView.Icon.FILE_TEXT, "sftp-text-icon"),
        LOG(LucideIconView.Icon.SCROLL_TEXT, "sftp-log-icon"),
        SHELL(LucideIconView.Icon.FILE_TERMINAL, "sftp-shell-icon"),
        SOURCE(LucideIconView.Icon.FILE_CODE_2, "sftp-source-icon"),
        WEB(LucideIconView.Icon.GLOBE, "sftp-web-icon"),
        MARKDOWN(LucideIconView.Icon.FILE_TYPE_2, "sftp-markdown-icon"),
        CONFIG(LucideIconView.Icon.FILE_COG, "sftp-config-icon"),
        DATA(LucideIconView.Icon.FILE_JSON_2, "sftp-data-icon"),
        DATABASE(LucideIconView.Icon.DATABASE, "sftp-database-icon"),
        PDF(LucideIconView.Icon.FILE_TEXT, "sftp-pdf-icon"),
        DOCUMENT(LucideIconView.Icon.FILES, "sftp-document-icon"),
        SPREADSHEET(LucideIconView.Icon.FILE_SPREADSHEET, "sftp-spreadsheet-icon"),
        PRESENTATION(LucideIconView.Icon.PRESENTATION, "sftp-presentation-icon"),
        ARCHIVE(LucideIconView.Icon.FILE_ARCHIVE, "sftp-archive-icon"),
        IMAGE(LucideIconView.Icon.FILE_IMAGE, "sftp-image-icon"),
        AUDIO(LucideIconView.Icon.AUDIO_LINES, "sftp-audio-icon"),
        VIDEO(LucideIconView.Icon.FILE_VIDEO, "sftp-video-icon"),
        CERTIFICATE(LucideIconView.Icon.KEY_ROUND, "sftp-certificate-icon"),
        EXECUTABLE(LucideIconView.Icon.BINARY, "sftp-executable-icon"),
        FONT(LucideIconView.Icon.TYPE, "sftp-font-icon"),
        PACKAGE(LucideIconView.Icon.PACKAGE, "sftp-package-icon");

        private final LucideIconView.Icon icon;
        private final String styleClass;

        Type(LucideIconView.Icon icon, String styleClass) {
            this.icon = icon;
            this.styleClass = styleClass;
        }

        LucideIconView.Icon icon() { return icon; }
        String styleClass() { return styleClass; }
    }

    /**
     * Exact whole-name matches are checked before extensions, so ".bashrc" counts as a shell file
     * rather than a file with the extension "bashrc". Entries must be lowercase, because lookups
     * use a lowercased name.
     */
    private static final Set<String> SHELL_NAMES = Set.of(
            ".bashrc", ".bash_profile", ".bash_aliases", ".zshrc", ".zprofile", ".profile");
    private static final Set<String> SOURCE_NAMES = Set.of(
            "dockerfile", "makefile", "gnumakefile", "cmakelists.txt", "jenkinsfile");
    private static final Set<String> TEXT_NAMES = Set.of(
            "readme", "license", "copying", "notice", "authors", "changelog");

    private SftpFileIconResolver() { }

    /**
     * Checks run in this order: the directory flag, shell names, source names, text names, then
     * the extension.
     */
    static Type resolve(String name, boolean directory) {
        if (directory) {
            return Type.FOLDER;
        }
        // A null name becomes empty and resolves to FILE. Locale.ROOT keeps lowercasing
        // independent of the default locale.
        String normalized = name == null ? "" : name.strip().toLowerCase(Locale.ROOT);
        if (SHELL_NAMES.contains(normalized)) {
            return Type.SHELL;
        }
        if (SOURCE_NAMES.contains(normalized)) {
            return Type.SOURCE;
        }
        if (TEXT_NAMES.contains(normalized)) {
            return Type.TEXT;
        }
        // The extension is the text after the last dot; no dot, or a trailing dot, gives an empty
        // extension and FILE. Example: "archive.tar.gz" gives "gz" and ARCHIVE, ".env" gives "env"
        // and CONFIG, and "Makefile.bak" gives "bak" and FILE.
        int separator = normalized.lastIndexOf('.');
        String extension = separator < 0 || separator + 1 >= normalized.length() ? "" : normalized.substring(separator + 1);
        // Java rejects duplicate case labels, so each extension maps to exactly one Type and the
        // order of the cases does not matter.
        return switch (extension) {
            case "txt", "text" -> Type.TEXT;
            case "log", "out" -> Type.LOG;
            case "sh", "bash", "zsh", "ksh", "fish", "command" -> Type.SHELL;
            case "c", "h", "cc", "cpp", "cxx", "hpp", "hxx", "cs", "csx",
                    "java", "kt", "kts", "go", "rs", "py", "pyw", "pyi",
                    "rb", "php", "phtml", "swift", "dart", "r", "lua", "pl", "pm",
                    "scala", "sc", "groovy", "gradle", "js", "mjs", "cjs",
                    "jsx", "ts", "mts", "cts", "tsx", "vue", "svelte",
                    "proto" -> Type.SOURCE;
            case "html", "htm", "css", "scss", "sass", "less" -> Type.WEB;
            case "md", "markdown", "rst", "adoc" -> Type.MARKDOWN;
            case "conf", "config", "cnf", "cfg", "ini", "properties", "env",
                    "toml", "yaml", "yml", "tf", "tfvars", "hcl",
                    "service", "socket", "timer", "mount", "target", "path" -> Type.CONFIG;
            case "json", "jsonc", "json5", "jsonl", "ndjson", "geojson",
                    "xml", "xsd", "xsl", "xslt", "plist", "csv", "tsv",
                    "graphql", "gql" -> Type.DATA;
            case "sql", "ddl", "dml", "db", "sqlite", "sqlite3" -> Type.DATABASE;
            case "pdf" -> Type.PDF;
            case "doc", "docx", "odt", "rtf", "pages" -> Type.DOCUMENT;
            case "xls", "xlsx", "ods", "numbers" -> Type.SPREADSHEET;
            case "ppt", "pptx", "odp" -> Type.PRESENTATION;
            case "zip", "7z", "rar", "tar", "gz", "bz2", "xz", "tgz", "tbz2" -> Type.ARCHIVE;
            case "png", "jpg", "jpeg", "gif", "webp", "svg", "ico", "bmp", "tif", "tiff", "avif" -> Type.IMAGE;
            case "mp3", "wav", "flac", "aac", "ogg", "m4a" -> Type.AUDIO;
            case "mp4", "mkv", "mov", "avi", "webm", "m4v" -> Type.VIDEO;
            case "pem", "crt", "cer", "key", "pub", "p12", "pfx", "jks" -> Type.CERTIFICATE;
            case "bin", "exe", "dll", "so", "dylib", "class" -> Type.EXECUTABLE;
            case "ttf", "otf", "woff", "woff2" -> Type.FONT;
            case "deb", "rpm", "dmg", "pkg", "appimage", "jar", "war", "ear", "apk" -> Type.PACKAGE;
            default -> Type.FILE;
        };
    }
}
