package com.melvonor.test;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int ic_launcher = 2131165251;
        private drawable() {}
    }
    public static final class id {
        public static final int list_data = 2131230902;//0x7f0800b6
        private id() {}
    }
    public static final class layout {
        public static final int main = 2131361891;//0x7f0a0063
        private layout() {}
    }
    public static final class string {
        public static final int app_name=2131492872;//0x7f0c0008
        public static final int hello=2131492920;//0x7f0c0038

        private string() {}
    }
}
