/*
 * Serializable holder for one tbl_currency row. Database builds it with the no-argument
 * constructor and setters when reading cursors, and reads it back through the getters when filling
 * ContentValues for inserts and updates. Active and Fixed are ints that mirror INTEGER columns,
 * and active = 1 is what the active-only queries select.
 */
package com.lorneno.database;

import java.io.Serializable;

public class Currencies implements Serializable {
    private int id_auto;
    private int Ordre;
    private int Unite;
    private String Description;
    private int Active;
    private int version;
    private String CodeIso;
    private String CodePays;
    private String Drapeau;
    /**
     * Boxed Float rather than float, so a buy or sell rate can be null, and a null passes through
     * ContentValues as SQL NULL.
     */
    private Float Achat,Vente;
    private int Fixed;

    /**
     * The parameter order differs from the tbl_currency column order that Database reads by index,
     * so match arguments by name, not by position.
     */
    public Currencies(int id_auto, int ordre, int unite, String description, int active, int version, String codeIso, String codePays, String drapeau, Float achat, Float vente, int fixed) {
        this.id_auto = id_auto;
        Ordre = ordre;
        Unite = unite;
        Description = description;
        Active = active;
        this.version = version;
        CodeIso = codeIso;
        CodePays = codePays;
        Drapeau = drapeau;
        Achat = achat;
        Vente = vente;
        Fixed = fixed;
    }

    public Currencies() {
    }

    public int getFixed() {
        return Fixed;
    }

    public void setFixed(int fixed) {
        Fixed = fixed;
    }

    public int getId_auto() {
        return id_auto;
    }

    public void setId_auto(int id_auto) {
        this.id_auto = id_auto;
    }

    public int getOrdre() {
        return Ordre;
    }

    public void setOrdre(int ordre) {
        Ordre = ordre;
    }

    public int getUnite() {
        return Unite;
    }

    public void setUnite(int unite) {
        Unite = unite;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public int getActive() {
        return Active;
    }

    public void setActive(int active) {
        Active = active;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getCodeIso() {
        return CodeIso;
    }

    public void setCodeIso(String codeIso) {
        CodeIso = codeIso;
    }

    public String getCodePays() {
        return CodePays;
    }

    public void setCodePays(String codePays) {
        CodePays = codePays;
    }

    public String getDrapeau() {
        return Drapeau;
    }

    public void setDrapeau(String drapeau) {
        Drapeau = drapeau;
    }

    public Float getAchat() {
        return Achat;
    }

    public void setAchat(Float achat) {
        Achat = achat;
    }

    public Float getVente() {
        return Vente;
    }

    public void setVente(Float vente) {
        Vente = vente;
    }
}
