package com.welrario.shade.com.alibaba.ververica.connectors.common.exception;

/** NoStsCredentialException. */
public class NoStsCredentialException extends RuntimeException {}
