package uk.co.dorrelor.thermalprep;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_printer = 2131165300;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131558405;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131689472;

        private xml() {
        }
    }
}
