package androidx.databinding;

/**
 * Written by hand in place of what the data binding compiler generates (it does not run in this
 * build). DataBindingUtil creates this class; it hands the app's layouts to the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.mellevo.wonderpublish.DataBinderMapperImpl());
  }
}
