/*
 * PTF text to and from an AltNode tree. A section is written as its name, its value when it has
 * one, and its children between braces on their own lines; an assignment as key = "value";. Names
 * made only of letters, digits and _ . / $ : - stay bare, others are quoted, and quoted text
 * escapes backslashes and double quotes. # starts a comment that runs to the end of the line.
 * Parsing gives a root node holding the top level sections and assignments, so a node printed
 * and parsed again comes back as the root's only child.
 */
package com.torrazo.utilities.altNode;

public final class AltNodePTF {

    private AltNodePTF() {
    }

    public static String toPTFString(AltNode node) {
        StringBuilder sb = new StringBuilder();
        if (node.getKind() == AltNode.KIND_ROOT) {
            for (AltNode child : node.getChildren()) {
                write(sb, child, "");
            }
        } else {
            write(sb, node, "");
        }
        return sb.toString();
    }

    private static void write(StringBuilder sb, AltNode node, String indent) {
        sb.append(indent).append(word(node.getName()));
        if (node.getKind() == AltNode.KIND_ASSIGNMENT) {
            String value = node.getValue() == null ? "" : node.getValue();
            sb.append(" = ").append(quoted(value)).append(";\n");
            return;
        }
        if (node.getValue() != null) {
            sb.append(' ').append(quoted(node.getValue()));
        }
        sb.append('\n').append(indent).append("{\n");
        for (AltNode child : node.getChildren()) {
            write(sb, child, indent + "   ");
        }
        sb.append(indent).append("}\n");
    }

    private static String word(String s) {
        return s.matches("[A-Za-z0-9_./$:\\-]+") ? s : quoted(s);
    }

    private static String quoted(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Parses PTF text into a root node; text that breaks the grammar throws AltNodeException
     * naming the line.
     */
    public static AltNode ptfFromString(String text) throws AltNodeException {
        Parser parser = new Parser(text);
        AltNode root = AltNode.createRoot();
        parser.parseItems(root, false);
        return root;
    }

    private static final class Parser {
        private final String text;
        private int pos = 0;
        private int line = 1;
        /**
         * The last token read: one of { } = ; as itself, a word, or a quoted string. quotedToken
         * tells the two kinds of text apart.
         */
        private String token;
        private boolean quotedToken;

        Parser(String text) {
            this.text = text == null ? "" : text;
        }

        void parseItems(AltNode parent, boolean inSection) throws AltNodeException {
            while (next()) {
                if (!quotedToken && token.equals("}")) {
                    if (!inSection) {
                        throw error("unexpected }");
                    }
                    return;
                }
                String name = expectText("a name");
                require("a value, = or {");
                if (!quotedToken && token.equals("=")) {
                    require("a value");
                    String value = expectText("a value");
                    require(";");
                    if (quotedToken || !token.equals(";")) {
                        throw error("expected ; after the value of " + name);
                    }
                    parent.addChild(AltNode.createAssignment(name, value));
                    continue;
                }
                String value = null;
                if (quotedToken || !token.equals("{")) {
                    value = expectText("a section value");
                    require("{");
                }
                if (quotedToken || !token.equals("{")) {
                    throw error("expected { after section " + name);
                }
                AltNode section = new AltNode(name, value);
                parent.addChild(section);
                parseItems(section, true);
            }
            if (inSection) {
                throw error("missing }");
            }
        }

        private String expectText(String what) throws AltNodeException {
            if (!quotedToken && token.length() == 1 && "{}=;".contains(token)) {
                throw error("expected " + what + " but found " + token);
            }
            return token;
        }

        private void require(String what) throws AltNodeException {
            if (!next()) {
                throw error("expected " + what + " at the end of the text");
            }
        }

        private AltNodeException error(String message) {
            return new AltNodeException("PTF line " + line + ": " + message);
        }

        /**
         * Reads the next token; false at the end of the text.
         */
        private boolean next() throws AltNodeException {
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c == '#') {
                    while (pos < text.length() && text.charAt(pos) != '\n') {
                        pos++;
                    }
                } else if (Character.isWhitespace(c)) {
                    if (c == '\n') {
                        line++;
                    }
                    pos++;
                } else {
                    break;
                }
            }
            if (pos >= text.length()) {
                return false;
            }
            char c = text.charAt(pos);
            quotedToken = false;
            if ("{}=;".indexOf(c) >= 0) {
                token = String.valueOf(c);
                pos++;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                pos++;
                while (true) {
                    if (pos >= text.length()) {
                        throw error("unterminated string");
                    }
                    char d = text.charAt(pos++);
                    if (d == '"') {
                        break;
                    }
                    if (d == '\\' && pos < text.length()) {
                        d = text.charAt(pos++);
                    }
                    if (d == '\n') {
                        line++;
                    }
                    sb.append(d);
                }
                token = sb.toString();
                quotedToken = true;
            } else {
                int start = pos;
                while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))
                    && "{}=;\"#".indexOf(text.charAt(pos)) < 0) {
                    pos++;
                }
                token = text.substring(start, pos);
            }
            return true;
        }
    }
}
