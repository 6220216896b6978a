// Stand-in for the Kingdee Cosmic platform: which part of a form's metadata to read.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
