package com.syratec.ual.installer;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.util.Arrays;

public class UALClassLoader extends URLClassLoader {
    
    CodeSigner[] signer;
    
    public UALClassLoader(URL[] classPath, ClassLoader parent, CodeSigner[] signer) {
        super(classPath, parent);
        this.signer = signer;
    }
    
    /**
     * AllPermission is added when this loader has no signers, or when the extension's signers
     * equal them element by element in the same order. Otherwise only the default permissions
     * apply.
     */
    protected PermissionCollection getPermissions(CodeSource csource) {
        PermissionCollection pc =  super.getPermissions(csource);
        CodeSigner[] sign = csource.getCodeSigners();
        // if UAL itself is NOT signed, or the extension is signed by the same
        // Signers as UAL, then grant all permissions
        if (signer == null || (sign != null && Arrays.equals(sign, signer))) {
            pc.add(new AllPermission());
        }
        return pc;
    }
    
}
