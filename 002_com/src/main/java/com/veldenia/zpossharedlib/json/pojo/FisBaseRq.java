/*
 * Request body that Gson maps to and from JSON under the keys id, header, accountNumber and
 * printZNumber. Each field has a plain getter and setter, and the request subclasses write these
 * keys alongside their own.
 */
package com.veldenia.zpossharedlib.json.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FisBaseRq extends Printable {

    /**
     * Boxed fields stay null until set, and by default Gson leaves null fields out of the JSON it
     * writes.
     */
    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("header")
    private Header header;

    @Expose
    @SerializedName("accountNumber")
    private String accountNumber;

    @Expose
    @SerializedName("printZNumber")
    private Integer printZNumber;


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public Integer getPrintZNumber() {
        return printZNumber;
    }

    public void setPrintZNumber(Integer printZNumber) {
        this.printZNumber = printZNumber;
    }

}
