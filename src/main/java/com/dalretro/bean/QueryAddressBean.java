package com.dalretro.bean;

import java.util.List;

public class QueryAddressBean {

    private String status;
    private List<ResultsBean> results;

    public String getStatus() {
        return status;
    }

    public List<ResultsBean> getResults() {
        return results;
    }

    public static class ResultsBean {

        /**
         * The field name is the JSON key, underscore included. Gson maps by field name, so a
         * rename loses the value.
         */
        private String formatted_address;

        public String getFormatted_address() {
            return formatted_address;
        }
    }
}
