/*
 * Holds rendering material settings: untyped diffuse, ambient and specular colours, shininess, a
 * texture id and two display flags.
 */
package com.zenvador.zenvador.models;

@SuppressWarnings("unused")
public class NEGLMaterialColor {
    public Object diffuseColor;
    public Object ambientColor;
    public Object specularColor;
    public boolean shiny;
    public int textureId;
    public boolean shouldPresentObject;
    public boolean useTexture;
}
