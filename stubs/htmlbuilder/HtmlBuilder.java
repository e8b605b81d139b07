// Stand-in for the HTML text builder that news/ uses, which no registry serves: builds the HTML that
// Html.fromHtml shows (font elements with a colour, plain text and line breaks).
package htmlbuilder;

public class HtmlBuilder {
    private final StringBuilder html = new StringBuilder();

    public Font font() {
        return new Font();
    }

    public HtmlBuilder append(String text) {
        html.append(text);
        return this;
    }

    public HtmlBuilder br() {
        html.append("<br>");
        return this;
    }

    @Override
    public String toString() {
        return html.toString();
    }

    public class Font {
        private Font() {
            html.append("<font");
        }

        private boolean opened;

        public Font color(int color) {
            html.append(String.format(" color=\"#%06X\"", color & 0xFFFFFF));
            return this;
        }

        public Font text(String text) {
            if (!opened) {
                html.append('>');
                opened = true;
            }
            html.append(text);
            return this;
        }

        public HtmlBuilder close() {
            if (!opened) {
                html.append('>');
            }
            html.append("</font>");
            return HtmlBuilder.this;
        }
    }
}
