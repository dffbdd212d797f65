package com.norveren.business.entry;

/**
 * 商品图片：本地路径或服务器地址；空路径的本地项是末尾的添加占位
 */
public class ProductEditImgPath {

    private String path;
    private boolean isLocal;

    public ProductEditImgPath(String path, boolean isLocal) {
        this.path = path;
        this.isLocal = isLocal;
    }

    public String getPath() {
        return path;
    }

    public boolean isLocal() {
        return isLocal;
    }
}
